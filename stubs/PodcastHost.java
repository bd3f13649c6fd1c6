// Stand-in for the podcast hosts (outside servers): the RSS feed of each podcast, its episode audio, and a
// SHOUTcast v1 live stream with its /7.html status line. A single-file JDK program with no dependencies:
//     java stubs/PodcastHost.java [port]
// It binds 127.0.0.1 only; the port is the argument, else the PODCAST_HOST_PORT system property or environment
// variable, else 8380. All audio is generated here (8 kHz, 8-bit mono WAV tones).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PodcastHost {

    static final List<String> FEEDS = Arrays.asList("38303", "38304", "38305", "38306", "38307", "38308", "38310");
    static final Pattern EPISODE = Pattern.compile("/podcast(\\d{5})/(episode[12]|remote1)\\.wav");
    static final int RATE = 8000, MAX_LISTENERS = 32, BITRATE = 64;
    static final String SONG_TITLE = "Podcast Live - Morning Talk";

    static int port;
    static int current, peak;
    static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        String setting = args.length > 0 ? args[0] : System.getProperty("PODCAST_HOST_PORT", System.getenv("PODCAST_HOST_PORT"));
        port = setting == null ? 8380 : Integer.parseInt(setting.trim());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PodcastHost::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Podcast host stand-in at http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            Matcher m = EPISODE.matcher(path);
            if (path.equals("/live")) {
                live(ex);
            } else if (path.equals("/7.html")) {
                String line;
                synchronized (PodcastHost.class) {
                    // The stream status field is fixed at 1 here, while a SHOUTcast v1 server
                    // reports 0 when no source is connected; the bitrate, maximum and song title
                    // are fixed too.
                    line = current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + "," + BITRATE + "," + SONG_TITLE;
                }
                send(ex, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/podcast\\d{5}/feed\\.xml") && FEEDS.contains(path.substring(8, 13))) {
                send(ex, 200, "application/rss+xml; charset=utf-8", feed(path.substring(8, 13)).getBytes(StandardCharsets.UTF_8));
            } else if (m.matches() && (m.group(2).equals("remote1") ? m.group(1).equals("38302") : FEEDS.contains(m.group(1)))) {
                int pitch = 300 + (Integer.parseInt(m.group(1)) - 38300) * 40 + (m.group(2).equals("episode2") ? 20 : 0);
                send(ex, 200, "audio/x-wav", wav(pitch, RATE * 2));
            } else {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
    }

    static String feed(String id) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Podcast " + id + "</title>\n<link>http://127.0.0.1:" + port + "/podcast" + id + "/</link>\n"
                + "<description>Episodes of podcast " + id + ".</description>\n<language>en</language>\n"
                + "<itunes:author>Mivorio</itunes:author>\n");
        for (int k = 1; k <= 2; k++) {
            sb.append("<item>\n<title>Podcast ").append(id).append(" episode ").append(k).append("</title>\n")
                    .append("<description>Episode ").append(k).append(" of podcast ").append(id).append(".</description>\n")
                    .append("<pubDate>").append(k == 1 ? "Mon, 06 Jan 2025 08:00:00 GMT" : "Mon, 13 Jan 2025 08:00:00 GMT").append("</pubDate>\n")
                    .append("<itunes:duration>00:00:02</itunes:duration>\n<itunes:author>Mivorio</itunes:author>\n")
                    .append("<guid isPermaLink=\"false\">podcast").append(id).append("-episode").append(k).append("</guid>\n")
                    .append("<enclosure url=\"http://127.0.0.1:").append(port).append("/podcast").append(id)
                    .append("/episode").append(k).append(".wav\" length=\"").append(44 + RATE * 2)
                    .append("\" type=\"audio/x-wav\"/>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    // A WAV header (8 kHz, 8-bit unsigned mono) followed by `samples` samples of a sine tone at `pitch` Hz.
    static byte[] wav(int pitch, int samples) {
        byte[] b = new byte[44 + samples];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int i = 0; i < 4; i++) {
            System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, b, at[i], 4);
        }
        int[][] fields = {{4, 36 + samples, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, RATE, 4}, {28, RATE, 4},
                {32, 1, 2}, {34, 8, 2}, {40, samples, 4}};
        for (int[] f : fields) {
            for (int i = 0; i < f[2]; i++) {
                b[f[0] + i] = (byte) (f[1] >>> (8 * i));
            }
        }
        for (int i = 0; i < samples; i++) {
            b[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * pitch * i / RATE));
        }
        return b;
    }

    // The live stream: icy-* headers, then a WAV with an open-ended length, paced at 8000 bytes a second
    // until the listener goes away.
    static void live(HttpExchange ex) throws IOException {
        String listener = ex.getRemoteAddress().getAddress().getHostAddress() + " "
                + ex.getRequestHeaders().getFirst("User-Agent");
        // This reply ignores an Icy-MetaData request header and sends no icy-metaint header or
        // in-stream metadata, which a SHOUTcast v1 server adds when a client asks for them.
        ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
        ex.getResponseHeaders().set("icy-name", "Podcast Live");
        ex.getResponseHeaders().set("icy-genre", "Talk");
        ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
        ex.getResponseHeaders().set("icy-pub", "0");
        ex.getResponseHeaders().set("icy-url", "http://127.0.0.1:" + port + "/");
        // A length of 0 makes this a chunked HTTP reply, whereas a SHOUTcast v1 server answers
        // with an "ICY 200 OK" status line and an unchunked stream.
        ex.sendResponseHeaders(200, 0);
        synchronized (PodcastHost.class) {
            current++;
            peak = Math.max(peak, current);
            unique.add(listener);
        }
        try {
            OutputStream out = ex.getResponseBody();
            byte[] second = wav(440, RATE);
            byte[] header = Arrays.copyOf(second, 44);
            Arrays.fill(header, 4, 8, (byte) 0xff);
            Arrays.fill(header, 40, 44, (byte) 0xff);
            out.write(header);
            while (true) {
                out.write(second, 44, RATE);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection
        } finally {
            synchronized (PodcastHost.class) {
                current--;
            }
        }
    }
}

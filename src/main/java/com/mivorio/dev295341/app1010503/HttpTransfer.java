package com.mivorio.dev295341.app1010503;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers of FileDownloader: open a connection that follows redirects, check its content type
 * and copy its body to a file with progress reports.
 */
public class HttpTransfer {
    public interface TransferListener {
        int getProgressThreshold();

        /** Returns true to cancel the transfer. */
        boolean notifyProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    /**
     * Follows up to five redirects, also between http and https, which HttpURLConnection does
     * not do by itself. Any final status other than 2xx throws, with the status and url in the
     * message.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                target = new URL(target, location);
            } else if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new FileNotFoundException("HTTP " + status + ": " + url);
            } else {
                return connection;
            }
        }
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        type = (semicolon >= 0 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
        for (String u : unacceptable) {
            if (type.equals(u.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes to "<file>.part" and renames it to file once complete. The listener hears of progress
     * each time the threshold is passed and once at the end; when it asks to cancel, the transfer
     * stops and returns normally. A cancelled or failed transfer leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        long total = Math.max(connection.getContentLength(), 0);
        listener.setTotalBytes(total);
        int threshold = listener.getProgressThreshold();
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16 * 1024];
            long bytes = 0, reported = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytes += n;
                if (bytes - reported >= threshold) {
                    reported = bytes;
                    if (listener.notifyProgress(bytes)) {
                        return;
                    }
                }
            }
            out.close();
            out = null;
            if (total > 0 && bytes < total) {
                throw new IOException("Incomplete download: " + bytes + " of " + total + " bytes");
            }
            if (bytes != reported && listener.notifyProgress(bytes)) {
                return;
            }
            file.delete();
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            complete = true;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
            if (!complete) {
                part.delete();
            }
        }
    }
}

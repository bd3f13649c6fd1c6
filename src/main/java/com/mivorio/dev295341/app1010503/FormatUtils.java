package com.mivorio.dev295341.app1010503;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times ("m:ss", "h:mm:ss" from an hour on) and download sizes.
 */
public class FormatUtils {
    public static String formatTime(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * format has two %s: the downloaded size and the total size.
     */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    /**
     * format has one %s: the downloaded size.
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Progress bar value: progress and max both go through this, so they share the scale.
     */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }
}

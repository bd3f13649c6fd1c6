package com.mivorio.dev295341.app1010503;

/**
 * The status of a SHOUTcast v1 live stream, as its /7.html page gives it:
 * {@code <html><body>current,status,peak,max,unique,bitrate,song title</body></html>}.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** Not 0 when the stream is online. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** Never null; empty when the stream gives no title. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one "no information" instance; callers compare with it by reference. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page. The song title is everything after the sixth comma, so it may contain
     * commas. Returns null when the text is not a status line.
     */
    public static StreamInfo parse(String html) {
        if (html == null) {
            return null;
        }
        String text = html;
        int body = text.toLowerCase().indexOf("<body>");
        if (body >= 0) {
            text = text.substring(body + 6);
            int end = text.toLowerCase().indexOf("</body>");
            if (end >= 0) {
                text = text.substring(0, end);
            }
        }
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}

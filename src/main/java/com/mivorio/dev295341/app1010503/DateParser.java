package com.mivorio.dev295341.app1010503;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date texts of episodes: RSS pubDate (RFC 822), ISO 8601, a plain day or a bare year.
 * A text without a zone is read in the default time zone.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy"
    };

    private DateParser() {
    }

    /** Returns null for null or text in none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // ISO 8601 zones: "Z" and "+01:00" become "+0000" and "+0100"; fractions of a second go.
        s = s.replaceFirst("(T\\d\\d:\\d\\d:\\d\\d)\\.\\d+", "$1").replaceFirst("(T[\\d:]+)Z$", "$1+0000")
                .replaceFirst("(T[\\d:]+[+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}

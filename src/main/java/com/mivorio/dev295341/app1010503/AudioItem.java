package com.mivorio.dev295341.app1010503;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. Items are made by the playlist builder and loader; they travel to the
 * episode screen and the services as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where an item's audio comes from, one kind per track-type word of the *_track_types arrays:
     * "rss" a feed (expanded over HTTP into url items), "asset" a file under assets/&lt;folder&gt;/,
     * "url" a remote on-demand episode, "stream" a SHOUTcast live stream, "file" a local file path.
     */
    public enum Source {
        RSS("rss"), ASSET("asset"), URL("url"), STREAM("stream"), FILE("file");

        final String word;

        Source(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The kind a track-type word names; without a known word it is told from the file. */
        static Source forType(String type, String file) {
            for (Source source : values()) {
                if (type != null && source.word.equalsIgnoreCase(type.trim())) {
                    return source;
                }
            }
            if (file == null || file.startsWith("/") || file.startsWith("file:")) {
                return FILE;
            }
            return file.contains("://") ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Source.URL, "", "", "");

    public String title;
    public String description;
    /** Asset name relative to the playlist's folder, a URL, or a file path. */
    public String uri;
    public String artist;
    public String album;
    /** The date as the source gives it; DateParser.parse reads it. */
    public String date;
    /** In seconds; 0 when unknown. */
    public int duration;
    public Source source;

    AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** An item that matches no item of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return source == Source.URL;
    }

    public boolean isLocalFile() {
        return source == Source.FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isLiveStream() {
        return source.isLiveStream();
    }

    /**
     * The same episode, also when the other is a copy (a parcelled item or a reloaded playlist):
     * same source, uri and title.
     */
    public boolean matches(AudioItem other) {
        return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

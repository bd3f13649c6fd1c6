package com.mivorio.dev295341.app1010503;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The episodes of one podcast and the cursor over them. A playlist is built by a PlaylistBuilder
 * (from the track arrays, expanding feeds) or read back by a PlaylistLoader; it is passed between
 * screens through the playlist manager's static holder, not parcelled.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum StartReason {
        MANUAL
    }

    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** The builder's storage key, e.g. "Podcast38303/podcast_playlist_1010503_295341_38303". */
    public String id;
    public String name;
    /** Asset sub-folder of the items: the storage key before its '/'. */
    public String folder;
    /** The episode screen class that shows this playlist. */
    public String activityClassName;
    /** A part of the episode screen's class name: the folder, e.g. "Podcast38303". */
    public String activityName;
    /** Not saved; the screens copy it from the service. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Not saved; the screens set both after loading. */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String copyright;
    public String album;
    public String baseSource;
    public String defaultTitle;
    public String baseTag;
    public String[] localFiles;
    public String[] localTitles;
    public String[] localDescriptions;
    public String[] localTrackTypes;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    private final Random random = new Random();

    Playlist(String key) {
        id = key;
        String k = key == null ? "" : key;
        int slash = k.indexOf('/');
        folder = slash >= 0 ? k.substring(0, slash) : "";
        activityName = slash >= 0 ? folder : k;
    }

    public int size() {
        return items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor back; from the first item it wraps only when repeating all tracks. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * Moves the cursor on: to a random other item when shuffling, otherwise to the next one; past
     * the last item it wraps only when repeating all tracks.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            int next;
            do {
                next = random.nextInt(items.size());
            } while (next == currentIndex);
            currentIndex = next;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** The same playlist (same id), maybe in another version. */
    public boolean isSameAs(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same object, or the same playlist with the same items. */
    public boolean isEqualTo(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof Playlist) || !isSameAs((Playlist) object)) {
            return false;
        }
        Playlist other = (Playlist) object;
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Called before a playlist is synchronised with the service's; there is nothing to check. */
    public static void checkState() {
    }

    /** True when an entry of the track arrays is a feed, which the playlist manager expands. */
    public static boolean isExpandable(Context context, @ArrayRes int trackTypes, @ArrayRes int trackFiles) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypes);
        String[] files = resources.getStringArray(trackFiles);
        for (int i = 0; i < Math.max(types.length, files.length); i++) {
            if (AudioItem.Source.forType(i < types.length ? types[i] : null,
                    i < files.length ? files[i] : null) == AudioItem.Source.RSS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist. A screen sets its settings and adds the tracks of its resource arrays, or
     * hands the empty builder's playlist to its manager; the manager's builder adds the arrays on its
     * worker thread, fetching each feed entry and putting one remote item per feed item in its place.
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public String name;
        public StartReason startReason = StartReason.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClassName;

        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String copyright;
        public String album;
        public String baseSource;
        public String defaultTitle;
        public String baseTag;
        /** Entries put before the tracks added with addTracks. */
        public String[] localFiles;
        public String[] localTitles;
        public String[] localDescriptions;
        public String[] localTrackTypes;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        /** For a new version of the playlist with this id (its storage key). */
        public PlaylistBuilder(String id, String name) {
            this.storageKey = id;
            this.name = name;
        }

        /** Adds one item per entry of the arrays; a feed entry is not fetched here. */
        public PlaylistBuilder addTracks(Context context, @ArrayRes int files, @ArrayRes int titles,
                @ArrayRes int descriptions, @ArrayRes int trackTypes) {
            Resources resources = context.getResources();
            String[] f = resources.getStringArray(files);
            String[] t = resources.getStringArray(titles);
            String[] d = resources.getStringArray(descriptions);
            String[] k = resources.getStringArray(trackTypes);
            for (int i = 0; i < f.length; i++) {
                items.add(new AudioItem(AudioItem.Source.forType(at(k, i), f[i]), f[i], at(t, i), at(d, i)));
            }
            return this;
        }

        /**
         * Adds the local entries, then the given ones. A feed entry is fetched over HTTP and gives
         * one remote item per feed item. Runs on a worker thread; cancel() stops it between network
         * steps. A failed fetch makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                add(localFiles, localTitles, localDescriptions, localTrackTypes);
                add(files, titles, descriptions, trackTypes);
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
                throws IOException, XmlPullParserException {
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source source = AudioItem.Source.forType(at(trackTypes, i), files[i]);
                if (source == AudioItem.Source.RSS) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(source, files[i], at(titles, i), at(descriptions, i)));
                }
            }
        }

        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = http;
            try {
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                if (cancelled) {
                    return;
                }
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                if (cancelled) {
                    return;
                }
                InputStream in = http.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    readFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /** RSS 2.0 with the itunes: tags; an item without an enclosure has nothing to play. */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    if (item != null && item.uri != null) {
                        if (item.artist == null) {
                            item.artist = channelAuthor;
                        }
                        item.album = channelTitle;
                        items.add(item);
                    }
                    item = null;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // "itunes:duration" whether or not the parser splits off the prefix
                String tag = parser.getPrefix() == null ? parser.getName() : parser.getPrefix() + ":" + parser.getName();
                if ("item".equals(tag)) {
                    item = new AudioItem(AudioItem.Source.URL, null, null, null);
                } else if ("enclosure".equals(tag)) {
                    if (item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (item != null) {
                    if ("title".equals(tag)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if ("pubDate".equals(tag)) {
                        item.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(tag)) {
                        item.duration = seconds(parser.nextText());
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        item.artist = parser.nextText().trim();
                    }
                } else if ("title".equals(tag) && channelTitle == null) {
                    channelTitle = parser.nextText().trim();
                } else if ("itunes:author".equals(tag)) {
                    channelAuthor = parser.nextText().trim();
                    if (author == null) {
                        author = channelAuthor;
                    }
                } else if ("link".equals(tag) && link == null) {
                    link = parser.nextText().trim();
                } else if ("description".equals(tag) && description == null) {
                    description = parser.nextText().trim();
                }
            }
        }

        /** "1:02:03", "02:03" or "123" in seconds; 0 when unreadable. */
        private static int seconds(String duration) {
            int total = 0;
            try {
                for (String part : duration.trim().split(":")) {
                    total = total * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return total;
        }

        private static String at(String[] array, int index) {
            return array != null && index < array.length ? array[index] : null;
        }

        /** Null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(storageKey);
            playlist.name = name;
            playlist.activityClassName = itemClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.copyright = copyright;
            playlist.album = album;
            playlist.baseSource = baseSource;
            playlist.defaultTitle = defaultTitle;
            playlist.baseTag = baseTag;
            playlist.localFiles = localFiles;
            playlist.localTitles = localTitles;
            playlist.localDescriptions = localDescriptions;
            playlist.localTrackTypes = localTrackTypes;
            playlist.items.addAll(items);
            return playlist;
        }

        /** Stops addTracks at its next step; a fetch under way is disconnected. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, and addTracks with the arrays not started yet. */
        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's internal storage, with the time it was saved:
     * load reads the file and its saved time, readPlaylist then makes the playlist.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to cancel. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                FileInputStream in = context.openFileInput(filename);
                String text;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0 && state != LoaderState.CANCELLED; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(text);
                timestamp = json.getLong("savedTime");
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file load has read. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file loaded");
            }
            try {
                Playlist p = new Playlist(json.has("id") ? json.getString("id") : null);
                p.name = json.optString("name", null);
                p.activityClassName = json.optString("activityClassName", null);
                p.author = json.optString("author", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.link = json.optString("link", null);
                p.copyright = json.optString("copyright", null);
                p.album = json.optString("album", null);
                p.baseSource = json.optString("baseSource", null);
                p.defaultTitle = json.optString("defaultTitle", null);
                p.baseTag = json.optString("baseTag", null);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(AudioItem.Source.valueOf(o.getString("source")),
                            o.optString("uri", null), o.optString("title", null), o.optString("description", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.date = o.optString("date", null);
                    item.duration = o.optInt("duration");
                    p.items.add(item);
                }
                return p;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file", e);
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown item source", e);
            }
        }

        /** Writes the playlist with the current time as its saved time. */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONObject o = new JSONObject();
                timestamp = System.currentTimeMillis();
                o.put("savedTime", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("activityClassName", playlist.activityClassName);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                o.put("copyright", playlist.copyright);
                o.put("album", playlist.album);
                o.put("baseSource", playlist.baseSource);
                o.put("defaultTitle", playlist.defaultTitle);
                o.put("baseTag", playlist.baseTag);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("source", item.source.name());
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("date", item.date);
                    i.put("duration", item.duration);
                    array.put(i);
                }
                o.put("items", array);
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Playlist not written: " + filename, e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** PENDING becomes RUNNING; false when already cancelled. */
        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /** A cancel stays a cancel. */
        private synchronized void end(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}

package com.mivorio.dev295341.app1010503;

import android.net.Uri;
import android.os.Environment;

import com.mivorio.dev295341.app1010503.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by item url. The loader, saver, updater and the
 * screens' sync tasks use a map from several threads, so every access is synchronized. Listeners
 * are called outside the lock.
 *
 * File format (UTF-8 text): the line "audio_cache 1", then one line per entry with the tab-separated
 * fields url, file name, status, available, progress.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean result);
    }

    /** Stands for "no map"; nothing is ever stored in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String HEADER = "audio_cache 1";
    private static final String DIRECTORY = "Android/data/com.mivorio.dev295341.app1010503/files/audio_cache";

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.filePath = item.filePath;
        c.status = item.status;
        c.available = item.available;
        c.progress = item.progress;
        return c;
    }

    public synchronized int getProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheStatus status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized CacheStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheStatus.NONE;
    }

    public void setStatus(String fromUri, CacheStatus status) {
        synchronized (this) {
            entry(fromUri).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.available && item.filePath.length() > 0;
    }

    public synchronized void setDownloaded(String fromUri, boolean available) {
        entry(fromUri).available = available;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /** A file name unique to the url that keeps its last path segment, e.g. "1f2e3d4c_episode1.wav". */
    public String createFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return String.format("%08x_%s", fromUri.hashCode(), name.length() > 0 ? name : "audio");
    }

    public synchronized void setFileName(String fromUri, String name) {
        entry(fromUri).filePath = name;
    }

    /**
     * Takes a url (the entry's file) or a bare file name from CacheItem.filePath. An absolute path
     * is returned as it is; an entry without a file gives "".
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.filePath : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return name.startsWith("/") ? name : new File(getDirectory(), name).getPath();
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? copy(item) : CacheItem.getDefaultItem();
    }

    /**
     * Copies the entries of other, the more recent map, into this one. Other's entry wins unless
     * only this one has a downloaded file, which is then kept. A downloaded file of this map that
     * other replaces with a different file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        List<String> deleteUris = new ArrayList<String>();
        List<String> deletePaths = new ArrayList<String>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem item = e.getValue();
                if (mine != null && mine.available && !item.available) {
                    mine.progress = item.progress;
                    continue;
                }
                if (mine != null && mine.available && !mine.filePath.equals(item.filePath)) {
                    deleteUris.add(e.getKey());
                    deletePaths.add(getFilePath(e.getKey()));
                }
                items.put(e.getKey(), copy(item));
            }
        }
        for (int i = 0; i < deletePaths.size(); i++) {
            boolean result = new File(deletePaths.get(i)).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(deleteUris.get(i), deletePaths.get(i), result);
            }
        }
    }

    /** Reads a cache file. Entries that were downloading are queued again. */
    void read(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            if (!HEADER.equals(reader.readLine())) {
                throw new IOException("Not a cache file: " + file);
            }
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\t", -1);
                if (f.length != 5) {
                    throw new IOException("Bad entry in " + file + ": " + line);
                }
                CacheItem item = new CacheItem();
                item.filePath = f[1];
                item.status = CacheStatus.valueOf(f[2]);
                if (item.status == CacheStatus.DOWNLOADING) {
                    item.status = CacheStatus.QUEUED;
                }
                item.available = Boolean.parseBoolean(f[3]);
                item.progress = Integer.parseInt(f[4]);
                synchronized (this) {
                    items.put(f[0], item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad entry in " + file, e);
        } finally {
            reader.close();
        }
    }

    /** Writes to a temporary file first, so a failed write leaves the old file intact. */
    void write(File file) throws IOException {
        StringBuilder text = new StringBuilder(HEADER).append('\n');
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                text.append(e.getKey()).append('\t').append(item.filePath).append('\t').append(item.status.name())
                        .append('\t').append(item.available).append('\t').append(item.progress).append('\n');
            }
        }
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(text.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}

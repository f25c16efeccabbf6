package com.beldanix.songs.lasthits;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by source URI. Setters add an entry for an untracked
 * URI. The map is concurrent, as the saver writes it on its worker thread while CacheSyncTask
 * updates it in the background.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String cacheKey, String filePath, boolean deleted);
    }

    // Stands for "no usable map"
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    private CacheItem track(String uri) {
        CacheItem item = CacheItem.empty();
        CacheItem old = items.putIfAbsent(uri, item);
        return old != null ? old : item;
    }

    public boolean isTracked(String uri) {
        return find(uri) != null;
    }

    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.downloaded;
    }

    public void setCached(String uri, boolean downloaded) {
        track(uri).downloaded = downloaded;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        CacheItem item = track(uri);
        if (item.state != state) {
            item.state = state;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    }

    public void setProgress(String uri, int position) {
        track(uri).position = position;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.filename : "";
    }

    public void setFilePath(String uri, String path) {
        track(uri).filename = path;
    }

    // The download folder on external storage
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    // The URI's last path segment, prefixed with its hash so tracks of the same name stay apart
    public String buildFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^\\w.-]", "_") : "";
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * Adds the other map's entries, which replace these. An entry of the other map without a file
     * keeps the file held here; where both hold different files, the one held here is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            if (mine != null && mine.filename.length() > 0) {
                if (theirs.filename.length() == 0) {
                    theirs.filename = mine.filename;
                    theirs.downloaded = mine.downloaded;
                } else if (!mine.filename.equals(theirs.filename)) {
                    File dropped = new File(mine.filename);
                    boolean deleted = !dropped.exists() || dropped.delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(key, mine.filename, deleted);
                    }
                }
            }
            items.put(key, theirs);
        }
    }

    // File format: entry count, then per entry URI, file path, downloaded, state name, position
    void write(DataOutput out) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filename);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
        }
    }

    void read(DataInput in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.filename = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.position = in.readInt();
            items.put(key, item);
        }
    }
}

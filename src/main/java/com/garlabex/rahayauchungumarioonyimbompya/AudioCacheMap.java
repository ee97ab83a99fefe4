package com.garlabex.rahayauchungumarioonyimbompya;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: an entry per audio URI with its status, cached flag, file
 * path, progress and playback position. It holds at most its capacity of entries: the entry used
 * least recently goes first, and its cached file is deleted and reported to the deletionListener.
 * Each method may be called from any thread.
 */
class AudioCacheMap
{
    /**
     * Told of each file the map deletes.
     */
    interface DeletionListener
    {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A map that keeps nothing, marking the absence of a real one.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every status change.
     */
    volatile StatusListener statusListener;

    volatile DeletionListener deletionListener;

    private final int capacity;

    /**
     * Access order (true): each get or put moves the key to the end, so the eldest entry is the
     * one used least recently.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            // With capacity 3, the fourth new key drops the least recently used entry. EMPTY, with
            // capacity 0, drops each entry as soon as it is put.
            if (size() <= capacity)
                return false;
            CacheItem item = eldest.getValue();
            // The entry is removed either way. Only a file marked cached that has a path is
            // deleted.
            if (item.cached && item.filePath.length() > 0)
                deleteFile(eldest.getKey(), item.filePath);
            return true;
        }
    };

    AudioCacheMap(int capacity, DeletionListener deletionListener)
    {
        this.capacity = capacity;
        this.deletionListener = deletionListener;
    }

    /**
     * @return the folder for downloaded audio in the app's cache, on external storage when there is
     * one; null before NetworkState.init
     */
    static File cacheDirectory()
    {
        Context context = NetworkState.getContext();
        if (context == null)
            return null;
        File base = context.getExternalCacheDir();
        // Falls back to the internal cache when there is no external one. The folder itself is not
        // created here.
        return new File(base != null ? base : context.getCacheDir(), "audio");
    }

    String getDirectory()
    {
        File directory = cacheDirectory();
        // This is "" before NetworkState.init.
        return directory != null ? directory.getPath() : "";
    }

    /**
     * @return a path in the cache directory that no file has yet, named after the URI and keeping
     * its extension
     */
    String generatePath(String uri)
    {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // Keeps an extension of 1 to 5 letters or digits. "song.mp3" keeps ".mp3", "file.backup1"
        // keeps none, and a URI with no last segment keeps none.
        String extension = dot >= 0 && segment.substring(dot).matches("\\.[A-Za-z0-9]{1,5}") ? segment.substring(dot) : "";
        // The URI's hash in hex plus the current time in hex, for example hash 0x1f at time 255
        // gives "1f_ff". A negative hash prints as eight hex digits with no sign.
        String name = Integer.toHexString(uri.hashCode()) + "_" + Long.toHexString(System.currentTimeMillis());
        File file = new File(getDirectory(), name + extension);
        // On a clash, "_1", "_2" and so on go before the extension until the name is free.
        for (int i = 1; file.exists(); i++)
            file = new File(getDirectory(), name + "_" + i + extension);
        return file.getPath();
    }

    synchronized boolean contains(String key)
    {
        // containsKey doesn't count as a use and leaves the order unchanged.
        return items.containsKey(key);
    }

    /**
     * @return a copy of the entry, or an empty item if there is none
     */
    synchronized CacheItem getItem(String key)
    {
        // get counts as a use, so reading an entry moves it away from eviction.
        CacheItem item = items.get(key);
        // Hands out a new CacheItem built from the entry, never the entry itself.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized String getPath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    synchronized String getFileName(String key)
    {
        String path = getPath(key);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * Sets the status of the entry, creating it if needed, and tells the statusListener if it
     * changed.
     */
    void setStatus(String key, CacheItem.CacheStatus status)
    {
        CacheItem.CacheStatus oldStatus;
        synchronized (this) {
            // entry creates a missing key, so setStatus on an unknown key adds an entry, which can
            // push out the eldest.
            CacheItem item = entry(key);
            if (item == null)
                return;
            oldStatus = item.status;
            item.status = status;
        }
        // The listener is read once and called after the lock is released, so it runs without
        // holding the map.
        StatusListener listener = statusListener;
        // Only a real change is reported.
        if (oldStatus != status && listener != null)
            listener.onStatusChanged(key, status);
    }

    synchronized void setCached(String key, boolean cached)
    {
        CacheItem item = entry(key);
        if (item != null)
            item.cached = cached;
    }

    synchronized void setPath(String key, String path)
    {
        CacheItem item = entry(key);
        if (item != null)
            item.filePath = path != null ? path : "";
    }

    synchronized void setProgress(String key, int progress)
    {
        CacheItem item = entry(key);
        if (item != null)
            item.progress = progress;
    }

    void setProgress(String key, int progress, CacheItem.CacheStatus status)
    {
        // Each call takes the lock on its own, so another thread may run between the two.
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setPlaybackPosition(String key, int positionMs)
    {
        CacheItem item = entry(key);
        if (item != null)
            item.playbackPosition = positionMs;
    }

    /**
     * Copies the entries of other into this map, replacing entries with the same key.
     */
    void mergeFrom(AudioCacheMap other)
    {
        // The copies are taken under other's lock and put under this lock, never holding both at
        // once. Two maps merging into each other at the same time therefore can't deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        synchronized (this) {
            // Each copied entry counts as a put, so merged keys become the most recent. Overflow
            // beyond the capacity drops this map's eldest entries and deletes their cached files.
            items.putAll(copies);
        }
    }

    /**
     * Writes the entries to the named file in the app's files.
     */
    synchronized void save(Context context, String fileName) throws IOException
    {
        // Format: entry count, then for each entry key, cached, status name, path, progress and
        // position. load reads them in the same order.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            // Entries are written least recently used first, so load's puts restore the same
            // recency order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
                out.writeInt(item.playbackPosition);
            }
        }
    }

    /**
     * Reads a map written by save from the named file in the app's files.
     * @return the map, or null if there is no such file
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        // A missing file returns null rather than throwing. AudioCacheLoader reports that as
        // FILE_NOT_FOUND.
        if (!context.getFileStreamPath(fileName).exists())
            return null;
        // A file with more entries than cacheSize keeps only the most recent ones. The cached
        // files of the dropped entries are deleted, and with no listener this goes unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A file that ends early throws EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                // An unknown status name throws IllegalArgumentException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                item.playbackPosition = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }

    /**
     * @return the entry of key, created if missing; null for a null key
     */
    private CacheItem entry(String key)
    {
        // With a null key no entry is created, so the setters do nothing.
        if (key == null)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void deleteFile(final String key, final String path)
    {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // The listener is read when the deletion reports, not when it started.
                DeletionListener listener = deletionListener;
                if (listener != null)
                    listener.onFileDeleted(key, path, success);
            }
        }).execute(path);
    }
}

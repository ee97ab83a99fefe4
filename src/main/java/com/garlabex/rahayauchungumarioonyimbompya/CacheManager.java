package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.PendingIntent;

/**
 * The download cache of audio files as AudioCacheService offers it to its clients: one cache map
 * per cache file, with an entry per audio URI.
 */
interface CacheManager
{
    /**
     * Makes the map of the named cache file the current one.
     */
    void setCurrentFile(String cacheKey);

    /**
     * Loads the named cache file, merges it into the current map and deletes the file.
     */
    void mergeCache(String cacheKey);

    /**
     * Sets the download progress of an entry.
     */
    void setProgress(String key, int progress);

    /**
     * Sets the download progress and the status of an entry.
     */
    void setProgress(String key, int progress, CacheItem.CacheStatus status);

    /**
     * Keys are the audio URIs of the entries in the current map.
     */
    void setStatus(String key, CacheItem.CacheStatus status);

    void setCached(String key, boolean isCached);

    /**
     * Downloads an audio file into the cache, then sends intent if sendIntent is set.
     * @return true if the download is pending, was started, or the file is already cached
     */
    boolean download(String fromUri, boolean overwrite, boolean sendIntent, PendingIntent intent);

    boolean download(String fromUri);

    /**
     * Named by the same audio URI that was passed to download.
     */
    void cancelDownload(String fromUri);

    /**
     * Deletes the cached file of an entry.
     * @return true if the item was cached and its deletion was handled
     */
    boolean deleteCached(String fromUri);

    /**
     * @return the entry, or an empty item
     */
    CacheItem getItem(String key);

    /**
     * getItem returns an empty item for an unknown key. Use this to tell a missing entry from one
     * whose status is NONE.
     */
    boolean contains(String key);

    /**
     * Tells whether the entry's downloaded file is kept, which is the cached flag of its
     * CacheItem.
     */
    boolean isCached(String key);

    /**
     * @return the path of the entry's cached file, "" if none
     */
    String getPath(String key);

    /**
     * @return the name of the entry's cached file, "" if none
     */
    String getFileName(String key);

    String getCacheDirectory();
}

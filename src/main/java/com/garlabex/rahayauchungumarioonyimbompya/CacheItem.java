package com.garlabex.rahayauchungumarioonyimbompya;

/**
 * One entry of the audio cache: the state of the download of one audio URI.
 */
class CacheItem
{
    /**
     * Where the entry stands: its download, and the player's use of it.
     */
    enum CacheStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The downloaded file is kept in the cache.
     */
    boolean cached;

    /**
     * A new entry starts at NONE, which is also what empty() gives for a URI the cache does not
     * know.
     */
    CacheStatus status = CacheStatus.NONE;

    /**
     * Path of the downloaded file, "" if none.
     */
    String filePath = "";

    /**
     * Download progress.
     */
    int progress;

    /**
     * Position in milliseconds to resume playback at, 0 for the start.
     */
    int playbackPosition;

    CacheItem()
    {
    }

    /**
     * Copies each field, so a change to the copy leaves the original as it was. A new field must
     * also be copied here.
     */
    CacheItem(CacheItem other)
    {
        cached = other.cached;
        status = other.status;
        filePath = other.filePath;
        progress = other.progress;
        playbackPosition = other.playbackPosition;
    }

    /**
     * @return a new item for an URI the cache does not know: status NONE, not cached, no file
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}

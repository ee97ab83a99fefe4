package com.garlabex.rahayauchungumarioonyimbompya;

/**
 * Told by an AudioCacheMap of each change of an entry's status.
 */
interface StatusListener
{
    /**
     * Called once per change, with the entry's key and its new status.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}

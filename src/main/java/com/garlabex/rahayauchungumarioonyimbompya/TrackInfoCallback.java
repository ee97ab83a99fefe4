package com.garlabex.rahayauchungumarioonyimbompya;

/**
 * Receives the tags of a file or asset track, on the main thread.
 */
interface TrackInfoCallback
{
    /**
     * @param metadata the track's tags, or null when it has none or they could not be read
     */
    void onTrackInfo(TrackMetadata metadata);
}

package com.garlabex.rahayauchungumarioonyimbompya;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from a track: title, artist, album and year. A tag the track lacks is empty.
 */
class TrackMetadata
{
    String title, artist, album, year;

    /**
     * Reads the tags from a retriever that has its data source set.
     *
     * @return the tags, or null when the track has none of them
     */
    static TrackMetadata from(MediaMetadataRetriever retriever)
    {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // One tag is enough for a result. Only four empty tags give null.
        boolean none = metadata.title.isEmpty() && metadata.artist.isEmpty()
                && metadata.album.isEmpty() && metadata.year.isEmpty();
        return none ? null : metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so isEmpty never meets null. A tag of only spaces counts as
        // empty.
        return value != null ? value.trim() : "";
    }
}

package com.garlabex.rahayauchungumarioonyimbompya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset packed with the app, a remote file or a live stream. The
 * uri is the stream or file URL, or for an asset its name inside the playlist's asset folder; it
 * is also the track's key in the download cache. Parcelable, so a screen can keep the track it
 * shows information for across a restart and hand a track to another component.
 */
public class AudioItem implements Parcelable
{
    /** How a track is played */
    public enum StreamType
    {
        /** A file among the app's assets, under the playlist's folder */
        ASSET,
        /** A file that is played whole, from the network or the download cache */
        FILE,
        /** A live (SHOUTcast) radio stream */
        LIVE;

        /**
         * @return true for live radio, which has no length and cannot be downloaded
         */
        public boolean isLiveStream()
        {
            return this == LIVE;
        }
    }

    public String uri, title, description, artist, album, year;
    /** Never null */
    public StreamType streamType;

    /**
     * @param uri the stream or file URL, or the asset's name in the playlist folder
     * @param title the title shown in the list
     * @param description the text shown under the title
     * @param streamType how the track is played; null is taken as FILE
     */
    public AudioItem(String uri, String title, String description, StreamType streamType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // Keeps streamType non-null.
        this.streamType = streamType != null ? streamType : StreamType.FILE;
    }

    /**
     * @return a placeholder that matches no real track
     */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", StreamType.FILE);
    }

    /**
     * @return true when the uri is an http or https address, one worth sharing
     */
    public boolean hasWebUri()
    {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * @return true for a remote file, which the download cache can fetch
     */
    public boolean isDownloadable()
    {
        // Live streams and assets are never downloadable, even with a web address.
        return streamType == StreamType.FILE && hasWebUri();
    }

    /**
     * @return true for a track packed among the app's assets
     */
    public boolean isAsset()
    {
        return streamType == StreamType.ASSET;
    }

    /**
     * @param other the track to compare with, may be null
     * @return true when both name the same non-empty uri
     */
    public boolean matches(AudioItem other)
    {
        // An empty uri never matches, so two empty() placeholders are not the same track.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    /**
     * @return true when both tracks are given and name the same non-empty uri
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        // Either argument may be null.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Read back with valueOf, so the order of the writes here must match createFromParcel.
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Same order as writeToParcel. Artist, album and year are set afterwards because the
            // constructor doesn't take them.
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(uri, title, description, StreamType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}

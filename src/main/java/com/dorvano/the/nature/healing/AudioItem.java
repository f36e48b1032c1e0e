package com.dorvano.the.nature.healing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file, a file in the playlist's asset folder, or a
 * playlist file on a server that is expanded into its streams.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, named in a station's track types array.
     */
    public enum TrackType {
        /**
         * These names are read by fromName and by the parcel's valueOf. Renaming one breaks track
         * type arrays and parcels.
         */
        STREAM, FILE, ASSET, PLAYLIST;

        /**
         * Live streams are never downloaded and never set as a sound. An unexpanded playlist entry
         * links to streams, so it counts as one.
         */
        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }

        /**
         * The type named in a track types array ("stream", "file", "asset", "playlist").
         */
        static TrackType fromName(String name) {
            // Trimmed and upper-cased in Locale.US, so " file " gives FILE whatever the device's
            // locale. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * One shared placeholder. isSameAs never matches it, so it never counts as the current track.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    /**
     * Asset: the path relative to the playlist folder. Remote: the URL, also the cache key.
     */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: both null, the same item, or two items of the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Both null gives true; one null gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Remote files can be downloaded to the cache; assets and streams cannot.
     */
    public boolean isDownloadable() {
        // Streams and playlists are remote but not downloadable.
        return type == TrackType.FILE;
    }

    public boolean isRemote() {
        // True for every type but ASSET, streams and playlists included.
        return type != TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The same track: equal uris, so a reloaded copy of an item matches it. Never matches the empty
     * item.
     */
    public boolean isSameAs(AudioItem other) {
        // A null uri matches nothing, not even another null uri.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be set here; a null type throws.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set after the other strings, in writeToParcel's
            // order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * A playlist track that can be parcelled. For playback, its identity is the pair of type and uri,
 * compared by isSameAs and areSame; the text fields only describe it. The constructor turns null
 * strings into empty ones, so the methods below can call uri without checking for null.
 */
package com.mivorio.dev295341.app289476;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an http URL, or for an asset a path relative to the
 * playlist folder.
 */
public class AudioItem implements Parcelable {

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public Playlist.TrackType type;

    AudioItem(String uri, String title, String description, Playlist.TrackType type) {
        this.uri = (uri != null) ? uri : "";
        this.title = (title != null) ? title : "";
        this.description = (description != null) ? description : "";
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Playlist.TrackType.FILE);
    }

    /** True when the uri is a network location that can be shared. */
    public boolean isRemote() {
        // An asset never counts as remote, even when its uri begins with http.
        return !isAsset() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Playlist.TrackType.ASSET;
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == Playlist.TrackType.FILE && isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same; one null and one item are not.
            return a == b;
        }
        return a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel: uri, title, description, type, then artist,
        // album and year.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The enum travels by its name and is rebuilt with valueOf, so the names must match on
        // both ends.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so these reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Playlist.TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

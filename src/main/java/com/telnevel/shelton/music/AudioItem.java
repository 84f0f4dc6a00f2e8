/*
 * Models one playlist track as a Parcelable value. The url field is the identity: hashCode uses
 * only the url, while equals compares every field. TrackType picks how the track is opened and
 * whether it can be downloaded. The empty() item stands in where no track exists.
 */
package com.telnevel.shelton.music;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track. For an asset, url is the file name relative to the playlist's folder; otherwise it
 * is the track's URL.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, named in the track types array as "asset", "remote" and "live". */
    public enum TrackType {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The match ignores case, so "Live" gives LIVE. Any name not in the enum, including null,
         * falls back to REMOTE.
         */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE);

    public String title;
    public String description;
    public String url;
    public String album;
    public String albumArtist;
    public String artist;
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track; its url is null, so it matches no row. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * This holds for LIVE as well as REMOTE; only ASSET is local.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** Only a remote file can be downloaded; a live stream never ends. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return EqualsUtils.areEqual(a, b);
    }

    /** Trims the URL and drops trailing slashes. */
    public static String normalizeUrl(String url) {
        String normalized = url.trim();
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtils.areEqual(url, other.url) && EqualsUtils.areEqual(title, other.title)
                && EqualsUtils.areEqual(description, other.description) && type == other.type
                && EqualsUtils.areEqual(album, other.album) && EqualsUtils.areEqual(albumArtist, other.albumArtist)
                && EqualsUtils.areEqual(artist, other.artist);
    }

    @Override
    public int hashCode() {
        // Equal items share a url, so hashing the url alone stays consistent with equals.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The type must not be null here. createFromParcel reads it back with valueOf.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(albumArtist);
        out.writeString(artist);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the exact order writeToParcel wrote them; the arguments are
            // evaluated left to right, matching url, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.albumArtist = in.readString();
            item.artist = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

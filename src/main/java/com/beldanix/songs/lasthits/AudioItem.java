package com.beldanix.songs.lasthits;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One entry of a playlist. uri is an asset name under the playlist's audio folder, or an http(s)
 * address.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the track-types array are these names. M3U and PLS entries are playlist files
     * that PlaylistExpander replaces with the tracks they list.
     */
    public enum Type {
        FILE, STREAM, M3U, PLS;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isPlaylistFile() {
            return this == M3U || this == PLS;
        }
    }

    public String uri, title, description, artist, album, year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    // A plain name without a scheme is a file shipped in the assets
    public boolean isAsset() {
        return uri != null && !uri.contains(":");
    }

    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Trims and decodes percent escapes, so "a%20b.mp3 " and "a b.mp3" give the same key. Null
     * gives "".
     */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return EqualityUtils.areEqual(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return EqualityUtils.areEqual(uri, other.uri) && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description) && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(album, other.album) && EqualityUtils.areEqual(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { uri, title, description, artist, album, year, type });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Holds one entry's text fields and stream type, and classifies its uri: an http or https scheme
 * makes a web link, no scheme makes an asset, and a web link that is not live can be downloaded.
 * Identity works at two levels: equals and hashCode compare every field exactly, while same
 * compares only normalized uris, ignoring case.
 */
package com.peldarex.laguanak;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One entry of a playlist. The uri of an asset item is the bare file name inside the playlist's
 * asset folder; other items hold a full URL.
 */
public class AudioItem implements Parcelable {
    public enum StreamType {
        ON_DEMAND,
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public String source;
    public String image;
    public StreamType streamType = StreamType.ON_DEMAND;

    public AudioItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to the order in
     * one must be made in the other.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        source = in.readString();
        image = in.readString();
        // valueOf needs the exact constant name and throws on any other string.
        streamType = StreamType.valueOf(in.readString());
    }

    // An item with every text empty
    public static AudioItem empty() {
        AudioItem item = new AudioItem();
        item.title = "";
        item.album = "";
        item.artist = "";
        item.year = "";
        item.uri = "";
        item.description = "";
        item.source = "";
        item.image = "";
        return item;
    }

    public boolean hasWebLink() {
        // A null uri gives a null scheme and so no link; the comparison ignores case, so HTTPS
        // also counts.
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isDownloadable() {
        return hasWebLink() && !streamType.isLive();
    }

    // An asset uri has no scheme: it is a file name inside the playlist's folder
    public boolean isAsset() {
        return uri != null && Uri.parse(uri).getScheme() == null;
    }

    /**
     * Trims the uri, lower-cases its scheme and host and drops a trailing '/'. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }

        String ret = uri.trim();
        int schemeEnd = ret.indexOf("://");
        // Only a uri with "://" after at least one character gets the host step; a bare asset name
        // goes straight to the slash rule.
        if (schemeEnd > 0) {
            int hostEnd = schemeEnd + 3;
            while (hostEnd < ret.length() && "/?#".indexOf(ret.charAt(hostEnd)) < 0) {
                hostEnd++;
            }
            ret = ret.substring(0, hostEnd).toLowerCase(Locale.US) + ret.substring(hostEnd);
        }
        // Only one trailing slash is removed, so "a//" becomes "a/".
        if (ret.endsWith("/")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    // Both null, or the same normalized uri ignoring case
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // equalsIgnoreCase also ignores case in the path, so uris that differ only in path case
        // count as the same.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Compares every field, unlike same, so two items for one uri with different titles are
        // not equal.
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(source, other.source) && ObjectUtils.equal(image, other.image)
                && streamType == other.streamType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, album, artist, year, uri, description, source, image, streamType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(source);
        out.writeString(image);
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

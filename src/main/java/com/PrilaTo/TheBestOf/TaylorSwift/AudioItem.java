/*
 * Track record whose uri, title, description and source are fixed at construction, with nulls
 * turned into empty strings; artist, album and year are mutable tag fields. Source.fromType maps a
 * resource track type to a source and guesses from the uri when the type is unknown. The
 * Parcelable pair writes and reads seven strings in one fixed order, so both sides must change
 * together.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it comes from, what it is called and what it is. */
public class AudioItem implements Parcelable {
    /** Where a track comes from, named by the track types of the resource arrays. */
    public enum Source {
        ASSET, FILE, URL, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** "asset", "file", "url", "stream" or "playlist"; an unknown type is taken from the uri. */
        static Source fromType(String type, String uri) {
            if ("asset".equals(type)) return ASSET;
            if ("file".equals(type)) return FILE;
            if ("url".equals(type)) return URL;
            if ("stream".equals(type)) return LIVE_STREAM;
            if ("playlist".equals(type)) return PLAYLIST;
            // Fallback for an unknown type: "/music/a.mp3" or a "file:" uri is a FILE, an uri with
            // "://" is a URL, and a bare "a.mp3" is an ASSET.
            if (uri.startsWith("/") || uri.startsWith("file:")) return FILE;
            return uri.contains("://") ? URL : ASSET;
        }
    }

    /**
     * Every empty() call returns this one shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public final String uri;
    public final String title;
    public final String description;
    public final Source source;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Source source) {
        // Nulls become "", so equality and prefix checks on these fields need no null check.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A web address that someone else can open too. */
    public boolean hasPublicUrl() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A track on the web that can be downloaded for offline play. */
    public boolean isCacheable() {
        // Only URL-sourced tracks with an http or https address qualify; a LIVE_STREAM with an
        // http address is not cacheable.
        return source == Source.URL && hasPublicUrl();
    }

    /** The same uri under the same title. */
    public boolean isSameTrack(AudioItem other) {
        // Description, source and the tag fields play no part in this test.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || (a != null && a.isSameTrack(b));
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
        // This write order must match the read order in createFromParcel, field for field.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads land in uri, title
            // and description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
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

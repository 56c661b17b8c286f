/*
 * Holds a track's artist, album and year as strings that are never null.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/** The tags of a track's file. */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        // Null tags become "", so readers need no null checks.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}

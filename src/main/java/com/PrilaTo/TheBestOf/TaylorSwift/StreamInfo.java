/*
 * Turns the text of a stream server's statistics page into a StreamInfo. parse strips the markup,
 * splits on commas, fills six integer fields and the title, and gives null for anything else.
 * empty() hands out one shared instance with zeros and an empty title for callers that have no
 * statistics.
 */
package com.PrilaTo.TheBestOf.TaylorSwift;

/**
 * A live stream's statistics as its server's 7.html page gives them: current listeners, status,
 * peak, max and unique listeners, bitrate and the song title, comma-separated.
 */
public class StreamInfo {
    /**
     * Built once with default field values, so it holds zeros and "", and every empty() call
     * returns this same object.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamTitle = "";

    /** Shared by every caller to mean "no statistics". */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /** Reads the body of a 7.html page; null when it is not such a page. */
    static StreamInfo parse(String page) {
        // The (?is) flags make the tag pattern case-insensitive and let one tag span lines, so all
        // markup around the numbers goes and only the comma list is left.
        String body = page.replaceAll("(?is)<[^>]*>", "").trim();
        // The limit of 7 keeps a title that contains commas whole: "5,1,9,100,7,128,A, B" gives
        // the title "A, B".
        String[] fields = body.split(",", 7);
        // Six numbers are required; a missing title is allowed and becomes "".
        if (fields.length < 6) return null;
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric field rejects the whole page instead of returning a half-filled
            // result.
            return null;
        }
        info.streamTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}

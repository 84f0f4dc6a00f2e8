/*
 * Turns a stream server's status page into typed fields. parse strips HTML tags, splits the line
 * and converts the six numeric fields. On any shortfall it returns the shared EMPTY instance, so
 * callers always get an object.
 */
package com.telnevel.shelton.music;

/**
 * A live stream server's status: its "7.html" page is one comma-separated line of current
 * listeners, status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String serverTitle = "";

    /** The one instance that stands for no metadata. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song title; never null. */
    public String getServerTitle() {
        return serverTitle;
    }

    /** Parses the page; a line with fewer than seven fields or a non-number gives empty(). */
    static StreamMetadata parse(String page) {
        // The split limit of 7 keeps commas inside the title: "5,1,9,100,4,128,Song, Live" gives
        // the title "Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A partly filled object is dropped, so one bad field yields the empty instance, whose
            // numbers are all 0.
            return EMPTY;
        }
        // The title is kept as text, so any string is accepted, even a blank one.
        metadata.serverTitle = fields[6].trim();
        return metadata;
    }
}

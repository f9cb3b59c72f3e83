package com.tortalio.ofisialsongasiangames2018;

/**
 * A live stream's status, as its SHOUTcast server's status page (/7.html) gives it:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and the
 * song title.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    int currentListeners;
    /** 1 when the stream is online, 0 when it is not. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The one instance that stands for no metadata. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the body of a status page: seven comma-separated fields, the last being the song
     * title, which may hold commas itself. Returns null for a page that is not a status page.
     */
    static TrackMetadata parse(String page) {
        String body = page.replaceAll("(?is)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getSongTitle() {
        return songTitle;
    }
}

package com.tortalio.ofisialsongasiangames2018;

/**
 * The tags of an audio file.
 */
public class TrackInfo {

    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    /**
     * Reads an ID3v1 tag: the last 128 bytes of the file, starting with "TAG". Returns null when
     * the bytes hold no tag.
     */
    static TrackInfo fromId3v1(byte[] tail, int length) {
        if (length < 128 || tail[length - 128] != 'T' || tail[length - 127] != 'A' || tail[length - 126] != 'G') {
            return null;
        }
        int start = length - 125;
        TrackInfo info = new TrackInfo();
        info.title = text(tail, start, 30);
        info.artist = text(tail, start + 30, 30);
        info.album = text(tail, start + 60, 30);
        info.year = text(tail, start + 90, 4);
        return info;
    }

    private static String text(byte[] bytes, int offset, int size) {
        int end = offset;
        while (end < offset + size && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, offset, end - offset, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
    }
}

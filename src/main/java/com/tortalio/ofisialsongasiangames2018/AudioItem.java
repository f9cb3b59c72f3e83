/*
 * Holds one playlist track's URL, titles and source kind. It decides whether two items stand for
 * the same track and whether a track can go through the audio cache, and it crosses process
 * boundaries as a Parcelable.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled file, a remote file, a live stream, or a playlist file that
 * expands into tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named in the playlists' track type arrays.
     */
    public enum Source {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Matches ignoring case and surrounding spaces, so " Stream " gives STREAM; null or an
         * unknown name falls back to REMOTE.
         */
        static Source fromType(String type) {
            if (type != null) {
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }
            return REMOTE;
        }
    }

    /**
     * Shared sentinel for no track; matches never treats it as equal to anything, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    String url;
    String title;
    String description;
    String artist = "";
    String album = "";
    String year = "";
    Source source;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Identity is checked first: areSame(EMPTY, EMPTY) and areSame(null, null) are true, while
        // a null first argument with a non-null second gives false.
        return first == second || (first != null && first.matches(second));
    }

    public boolean hasWebUrl() {
        return isWebUrl(url);
    }

    static boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * Only remote files with an http or https URL are cacheable; streams, assets and playlist
     * files are not.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE && hasWebUrl();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * The title and tag fields are ignored: items match on source and URL alone.
     */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && source == other.source
                && TextUtils.equals(url, other.url);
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
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order of
            // url, title, description and source, then the three tags.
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

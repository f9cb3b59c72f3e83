package com.tortalio.ofisialsongasiangames2018;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order, current track and repeat and shuffle modes.
 */
public class Playlist {

    public enum UpdateMode {AUTOMATIC, MANUAL}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * AUTOMATIC moves on at the end of a track and follows the repeat mode; MANUAL is the user's
     * next, which always moves to another track.
     */
    public enum AdvanceMode {AUTOMATIC, MANUAL}

    private static Random random = new Random();

    String id;
    String name;
    /** The asset folder of the bundled tracks: the folder part of the id. */
    String folder;
    String picture;
    String author;
    String comment;
    String album;
    String ownerClassName;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** order[position] is the index of the track played at that position in shuffle mode. */
    private int[] order;
    /** False until shuffle() has run: a list that got SHUFFLE otherwise is shuffled on first use. */
    private boolean shuffled;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        folder = folderOf(id);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    private static String folderOf(String id) {
        int slash = id != null ? id.lastIndexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * True when an entry of the track arrays is a playlist file, which must be expanded into its
     * tracks.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a fresh random source, so a list merged after this gets a shuffle order of its own.
     */
    public static void prepareMerge() {
        random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very list: another instance, even of the same tracks, has a play state
     * of its own that a merge must carry over.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && java.util.Arrays.equals(order, other.order);
    }

    public void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        shuffled = true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The key the audio cache keeps the track under: its URL.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : "";
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Returns false when an automatic move has passed the
     * last track with repeat off.
     */
    public boolean moveToNext(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder()[position] : position;
    }

    /**
     * The shuffle order. A list that got shuffle mode without a shuffle (built, expanded or loaded
     * in that mode) is shuffled here, on first use.
     */
    private int[] shuffleOrder() {
        if (!shuffled) {
            shuffle();
        }
        return order;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = shuffleOrder();
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    /**
     * Builds a playlist from the track arrays. Entries that are playlist files are expanded into
     * the tracks they list (M3U), read from the app's assets or over HTTP; other entries stay as
     * they are. Expansion runs on a worker, and cancel may be called from any thread.
     */
    public static class PlaylistExpander {

        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        private static final int CANCELLED = 3;

        String saveName;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        String picture;
        String author;
        String comment;
        String album;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = PENDING;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this(null, context.getString(R.string.app_name));
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the resource arrays as they are.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromType(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, expanding each playlist file into its tracks.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            synchronized (this) {
                if (state == PENDING) {
                    state = RUNNING;
                }
            }
            String folder = folderOf(id);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Source source = AudioItem.Source.fromType(entry(types, i));
                if (source != AudioItem.Source.PLAYLIST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), source));
                    continue;
                }
                try {
                    expand(folder, files[i], entry(descriptions, i));
                } catch (IOException e) {
                    failed = true;
                }
            }
            synchronized (this) {
                if (state == RUNNING) {
                    state = DONE;
                }
            }
            return this;
        }

        private void expand(String folder, String file, String description) throws IOException {
            boolean remote = AudioItem.isWebUrl(file);
            InputStream in;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + file);
                }
                in = connection.getInputStream();
            } else {
                in = AndromoActivity.appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            try {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean web = AudioItem.isWebUrl(line);
                        String url = remote && !web ? new URL(new URL(file), line).toString() : line;
                        AudioItem.Source source = remote || web ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET;
                        items.add(new AudioItem(url, title != null ? title : line, description, source));
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /**
         * The playlist, or null when a playlist file could not be read or the expansion was
         * cancelled.
         */
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id != null ? id : saveName, name, new ArrayList<>(items));
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.picture = picture;
            playlist.author = author;
            playlist.comment = comment;
            playlist.album = album;
            return playlist;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public synchronized void cancel() {
            if (state != DONE) {
                state = CANCELLED;
            }
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files: JSON holding the playlist and
     * the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderAction {NONE, CANCEL}

        /** Set to CANCEL from any thread to stop a load. */
        volatile LoaderAction action = LoaderAction.NONE;
        /** When the opened file was saved, in milliseconds since the epoch. */
        long timestamp;

        private final Playlist playlist;
        private JSONObject document;
        private volatile boolean started;
        private volatile boolean running;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time. A missing file throws FileNotFoundException; a file
         * that is not a playlist makes hasFailed true.
         */
        public void open(Context context, String file) throws IOException {
            started = true;
            running = true;
            try (FileInputStream in = context.openFileInput(file)) {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line).append('\n');
                }
                document = new JSONObject(text.toString());
                timestamp = document.getLong("saved");
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * The playlist of the opened file, or null when it was cancelled or failed.
         */
        public Playlist load(Context context) throws IOException {
            if (document == null || isCancelled()) {
                return null;
            }
            try {
                JSONArray tracks = document.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("url"), track.optString("title"),
                            track.optString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(document.optString("id", null), document.optString("name", null), items);
                loaded.picture = document.optString("picture", null);
                loaded.author = document.optString("author", null);
                loaded.comment = document.optString("comment", null);
                loaded.album = document.optString("album", null);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String file) throws IOException {
            started = true;
            running = true;
            try {
                JSONObject document = new JSONObject();
                document.put("saved", System.currentTimeMillis());
                document.put("id", playlist.id);
                document.put("name", playlist.name);
                document.put("picture", playlist.picture);
                document.put("author", playlist.author);
                document.put("comment", playlist.comment);
                document.put("album", playlist.album);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("source", item.source.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                document.put("tracks", tracks);
                try (Writer out = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    out.write(document.toString());
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Playlist not saved", e);
            } finally {
                running = false;
            }
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return action == LoaderAction.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }
    }
}

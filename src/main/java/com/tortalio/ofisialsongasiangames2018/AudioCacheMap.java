/*
 * Keeps per-URL cache state (status, availability, file path, progress) behind one lock. A setter
 * creates an entry the first time it names a URL, while getters leave the map unchanged. Status
 * changes are reported to a single listener. The same entries round-trip through toJson/fromJson
 * for the saved file and through writeToParcel/CREATOR for intents, both in insertion order.
 */
package com.tortalio.ofisialsongasiangames2018;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's map from track URL to cache item. It travels between the cache service and
 * its loader and saver as a Parcelable, and is stored as JSON.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

    /** The map that stands for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so JSON and parcel output list entries as they were
     * first added, and getSourceUrl returns the earliest match.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    @Override
    public String getCacheFolder() {
        // appContext is set by the first AndromoActivity.onCreate; before that the folder is empty
        // and createPath yields a relative path.
        if (AndromoActivity.appContext == null) {
            return "";
        }
        return new File(AndromoActivity.appContext.getCacheDir(), "audio").getPath();
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Unknown URLs get CacheItem.empty() without being added.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isSaved(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A saved item needs both the available flag and a non-empty path; an entry with a path
        // but available false is not saved.
        return item != null && item.available && item.path.length() > 0;
    }

    @Override
    public synchronized void setAvailable(String fromUri, boolean available) {
        itemFor(fromUri).available = available;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        itemFor(fromUri).progress = progress;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // The listener is copied under the lock and called after the lock is released, so the
        // callback runs without holding this map's monitor; setting the same status again calls
        // nothing.
        CacheListener toTell;
        synchronized (this) {
            CacheItem item = itemFor(fromUri);
            if (item.status == status) {
                return;
            }
            item.status = status;
            toTell = listener;
        }
        if (toTell != null) {
            toTell.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        // Each call takes the lock on its own, so another thread can see the new progress before
        // the new status.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        // Null is stored as an empty path, which isSaved treats as not saved.
        itemFor(fromUri).path = path != null ? path : "";
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public synchronized String getSourceUrl(String path) {
        // Linear scan over all entries; returns an empty string when no entry has that path.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        return new File(getCacheFolder(), Integer.toHexString(fromUri.hashCode()) + "_" + (name != null ? name : "track")).getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Not synchronized itself: callers either hold the lock or work on a map that no other thread
     * has yet.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("url", entry.getKey()).put("status", item.status.name())
                    .put("available", item.available).put("path", item.path).put("progress", item.progress));
        }
        return array.toString();
    }

    /**
     * A missing key or wrong type throws JSONException, and an unknown status name throws
     * IllegalArgumentException; a repeated URL overwrites the earlier entry's fields.
     */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = map.itemFor(object.getString("url"));
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.available = object.getBoolean("available");
            item.path = object.getString("path");
            item.progress = object.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Layout: the count, then for each entry the url, status name, available as 1 or 0, path
        // and progress; CREATOR must read in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.available ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemFor(in.readString());
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.available = in.readInt() == 1;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

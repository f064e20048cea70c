package com.mellazo.anasid.afasy;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per track URI. It is used from task threads and the main thread,
 * so every method holds the map's lock. It travels as a Parcel to the saver and back from the
 * loader; the listener stays behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /** Shared empty map; AudioCacheService replaces it by a fresh map before using it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every setter goes through here, so writing to an unknown key adds an entry; the readers use
     * items.get and never add one. Callers must hold the lock, except createFromParcel, whose map
     * is not yet shared.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called from synchronized methods, so the listener runs on the caller's thread while the
     * map's lock is held.
     */
    private void changed(final String key, final CacheState state) {
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    @Override
    public synchronized CacheItem getCacheItem(final String key) {
        final CacheItem item = items.get(key);
        // A known key returns the live entry, whose fields may change later under the lock. An
        // unknown key returns a fresh empty item that is not stored, so changing it never reaches
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The app's folder on external storage; no Context is needed to find it. */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mellazo.anasid.afasy/cache").getPath();
    }

    @Override
    public synchronized void setListener(final AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemProgress(final String key, final int progress) {
        // Progress alone does not notify the listener; only the status setters do.
        item(key).progress = progress;
    }

    @Override
    public synchronized void setItemProgressStatus(final String key, final int progress, final CacheState state) {
        final CacheItem item = item(key);
        item.progress = progress;
        item.state = state;
        changed(key, state);
    }

    @Override
    public synchronized void setItemStatus(final String key, final CacheState state) {
        item(key).state = state;
        changed(key, state);
    }

    @Override
    public synchronized void setItemPath(final String key, final String path) {
        item(key).path = path;
    }

    @Override
    public synchronized void setItemFlag(final String key, final boolean flag) {
        item(key).caching = flag;
    }

    @Override
    public synchronized boolean hasItem(final String key) {
        // True for any key written by a setter, even one that only set progress.
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.caching;
    }

    @Override
    public synchronized CacheState getItemStatus(final String key) {
        return getCacheItem(key).state;
    }

    @Override
    public synchronized String getItemPath(final String key) {
        return getCacheItem(key).path;
    }

    /** The file name of the entry's path, "" when it has none. */
    @Override
    public synchronized String getItemName(final String key) {
        return new File(getCacheItem(key).path).getName();
    }

    /**
     * A file name not yet used in the cache folder, made of the URI's hash and its last segment
     * with every character other than letters, digits, '.', '_' and '-' replaced.
     */
    @Override
    public synchronized String createItemPath(final String key) {
        final String base = Integer.toHexString(key.hashCode()) + "_"
                + key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getCacheDirectory(), base);
        // Tries "1_<base>", "2_<base>" and so on. Only files already on disk count, so a path
        // handed out but not yet written is not reserved.
        for (int n = 1; file.exists(); n++) {
            file = new File(getCacheDirectory(), n + "_" + base);
        }
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel dest, final int flags) {
        // The field order here must match createFromParcel exactly. The listener is not written.
        // State is stored by name, so renaming a constant breaks loading.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeInt(item.caching ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.path);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // The count comes first; the loop then reads that many entries.
            for (int i = in.readInt(); i > 0; i--) {
                final CacheItem item = map.item(in.readString());
                // valueOf throws on a name that is no longer in CacheState.
                item.state = CacheState.valueOf(in.readString());
                item.caching = in.readInt() != 0;
                item.progress = in.readInt();
                item.path = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}

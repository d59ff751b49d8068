/*
 * Implements CacheManager as an insertion-ordered map from uri to CacheItem. Setters create a
 * missing entry through entry(), while getters fall back to a fresh CacheItem.empty() that is not
 * stored, so reading never grows the map. Status changes, with or without progress, go to the
 * listener; changes to path, progress alone or the downloaded flag do not. The parcel form and the
 * stream form both write a count and then the same six fields per entry in the same order.
 */
package com.peldarex.laguanak;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by uri, in the order they were added. It travels to AudioCacheSaver as a
 * Parcelable and is stored in a file by write and read. The listener is neither parcelled nor
 * stored; the owner sets it again.
 */
public class AudioCacheMap implements CacheManager, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads back exactly what writeToParcel wrote: the count, then for each entry the uri,
            // status name, downloaded as 0 or 1, path, progress and alias.
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String uri = in.readString();
                CacheItem item = new CacheItem();
                // valueOf turns the stored name back into the enum and throws on a name that
                // matches no constant.
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.filePath = in.readString();
                item.progress = in.readInt();
                item.alias = in.readString();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Keyed by the uri exactly as given, with no normalization, so two spellings of one address
     * make two entries.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    // Returns the entry of uri, adding an empty one when there is none.
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gives a new empty item on each call, so changes made to that item are
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Downloads go to an "audio" folder in the app's cache dir.
     */
    @Override
    public String getCacheDirPath() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Notifies no one; progress that listeners must see goes through setProgressStatus.
        entry(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
        CacheItem item = entry(uri);
        item.progress = progress;
        item.status = status;
        if (listener != null) listener.onStatusChange(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        entry(uri).status = status;
        if (listener != null) listener.onStatusChange(uri, status);
    }

    @Override
    public void setFilePath(String uri, String path) {
        entry(uri).filePath = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        // True for any stored entry, even one a setter only touched, while isCached also needs
        // downloaded to be set.
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getAlias(String uri) {
        return getItem(uri).alias;
    }

    /**
     * The same uri always gets the same path: a name-based UUID of the uri plus the uri's file
     * extension, if it has one.
     */
    @Override
    public String generateFilePath(String uri) {
        // nameUUIDFromBytes gives a version 3 UUID from an MD5 hash of the bytes, here encoded in
        // the platform's default charset.
        String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // For example, a uri ending in song.mp3 gives cacheDir/audio/uuid.mp3, and a uri with no
        // extension gives just cacheDir/audio/uuid.
        if (extension.length() > 0) {
            name += "." + extension;
        }
        // The folder is only named here, not created.
        return new File(getCacheDirPath(), name).getPath();
    }

    // The file form used by AudioCacheSaver and AudioCacheLoader
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // writeUTF writes modified UTF-8 and throws when a string encodes to more than 65535
            // bytes.
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
            out.writeUTF(item.alias);
        }
    }

    /**
     * Fields must be read in write's order, and entries are put in file order, so the loaded map
     * keeps the saved order.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            item.alias = in.readUTF();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
            dest.writeString(item.alias);
        }
    }
}

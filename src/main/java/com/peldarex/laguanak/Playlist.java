/*
 * Holds one playlist's items with its position and its shuffle and repeat settings, and walks them
 * in play order. In SEQUENTIAL mode the play position equals the item index; in SHUFFLE mode
 * shuffleOrder maps positions to indexes, and setCurrentIndex, next and previous go through
 * playPosition and indexAt, which rebuild the order when it is stale. Expander gathers items from
 * parallel resource arrays, fetching podcast feeds on request, and build copies them into a new
 * playlist. Loader saves a playlist as JSON with a timestamp and reads it back for the Loader
 * constructor; cancellation from another thread goes through the volatile state fields.
 */
package com.peldarex.laguanak;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A list of audio items with a current index, shuffle and repeat modes. A playlist is built by an
 * Expander from the resource arrays, or rebuilt by a Loader from the file it saved.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    // MANUAL is the user pressing next, AUTOMATIC a track that completed
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    // Track type words of the resource arrays
    private static final String TYPE_LIVE = "live";
    private static final String TYPE_FEED = "feed";

    // Shared by every shuffle
    private static Random random;

    /**
     * The identity used by isSamePlaylist; Expander.build sets it from path when path is given.
     */
    public String id;
    public String title;
    public String className;
    public String folder;
    public String source;
    public Type type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes giving the play order in SHUFFLE mode. It is null until
     * shuffled or loaded, and playPosition rebuilds it when its size no longer matches items.
     */
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    public int maxTracks;
    public boolean repeat;
    public boolean shuffle;
    public int sortOrder;

    /**
     * An index into items, not into play order; -1 means there is no current item.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    // Rebuilds the playlist from the file the loader read
    public Playlist(Loader loader, Context context) {
        // Needs a loader whose load ended LOADED, because json stays null otherwise.
        JSONObject json = loader.json;
        id = string(json, "id");
        title = string(json, "title");
        className = string(json, "className");
        folder = string(json, "folder");
        source = string(json, "source");
        // isNull is true both for an absent key and for JSON null. A name that is not a Type
        // constant makes valueOf throw IllegalArgumentException.
        type = json.isNull("type") ? null : Type.valueOf(json.optString("type"));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // Missing values fall back to defaults: -1 for the index, and 0 or false for the rest.
        currentIndex = json.optInt("currentIndex", -1);
        maxTracks = json.optInt("maxTracks");
        repeat = json.optBoolean("repeat");
        shuffle = json.optBoolean("shuffle");
        sortOrder = json.optInt("sortOrder");

        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.optJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = string(itemJson, "title");
                item.album = string(itemJson, "album");
                item.artist = string(itemJson, "artist");
                item.year = string(itemJson, "year");
                item.uri = string(itemJson, "uri");
                item.description = string(itemJson, "description");
                item.source = string(itemJson, "source");
                item.image = string(itemJson, "image");
                item.streamType = AudioItem.StreamType.valueOf(itemJson.optString("streamType", AudioItem.StreamType.ON_DEMAND.name()));
                items.add(item);
            }
        }

        // Left null when absent; in SHUFFLE mode playPosition then builds a fresh order.
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
    }

    // A missing or null value reads as null
    private static String string(JSONObject json, String name) {
        // A number or boolean value comes back as its text, for example 5 as "5".
        return json.isNull(name) ? null : json.optString(name);
    }

    // What Loader.write saves; null values are left out
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("className", className);
        json.put("folder", folder);
        json.put("source", source);
        // A null value makes put drop the key, so the constructor's isNull check reads it back as
        // null.
        json.put("type", type != null ? type.name() : null);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        // The position is saved too, so a reloaded playlist resumes at the same item.
        json.put("currentIndex", currentIndex);
        json.put("maxTracks", maxTracks);
        json.put("repeat", repeat);
        json.put("shuffle", shuffle);
        json.put("sortOrder", sortOrder);

        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("title", item.title);
            itemJson.put("album", item.album);
            itemJson.put("artist", item.artist);
            itemJson.put("year", item.year);
            itemJson.put("uri", item.uri);
            itemJson.put("description", item.description);
            itemJson.put("source", item.source);
            itemJson.put("image", item.image);
            itemJson.put("streamType", item.streamType.name());
            array.put(itemJson);
        }
        json.put("items", array);

        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    // True when the track types hold an entry that must be fetched (a feed)
    public static boolean isExpandable(Context context) {
        // An empty array gives false; only the exact word "feed" counts.
        for (String type : context.getResources().getStringArray(R.array.Audio182193_track_types)) {
            if (TYPE_FEED.equals(type)) {
                return true;
            }
        }
        return false;
    }

    // Makes sure the random source used by shuffle() exists
    public static synchronized void prepare() {
        // synchronized ensures that only one Random is created, even when several threads call
        // this first.
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // In shuffle mode the chosen item starts a new play through, so every other item follows once
    public void setCurrentIndex(int index) {
        // Set before playPosition is called, because playPosition looks up the new index.
        currentIndex = index;
        if (shuffleMode == ShuffleMode.SHUFFLE && isValidIndex(index)) {
            // Rotating by minus the new item's position brings that item to the front: order
            // [2,0,3,1] with index 3 at position 2 becomes [3,1,2,0]. If playPosition had to build
            // a new order, the item is already in front and the rotation moves nothing.
            Collections.rotate(shuffleOrder, -playPosition());
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when there is no current item.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getLink(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only; two playlists with null ids count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    // Makes a new random play order over all items, starting at the current one
    public void shuffle() {
        prepare();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // The order 0..size-1 is shuffled, then rotated so the current item leads: [1,3,0,2] with
        // current 0 becomes [0,2,1,3]. With no valid current index, the shuffled order is kept as
        // it is; with no items, it is empty.
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            Collections.rotate(order, -order.indexOf(currentIndex));
        }
        shuffleOrder = order;
    }

    // Position of the current item in play order, -1 when there is none
    private int playPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order that is missing, or was made for a different number of items, is replaced;
            // the new order also puts the current item first.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            // Returns -1 when currentIndex is not in the order, as when it is -1.
            return shuffleOrder.indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    private int indexAt(int position) {
        // Requires a valid position and, in SHUFFLE mode, an order already made by playPosition.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Moves to the next item in play order and returns its index. A completed track repeats when
     * repeating one track. At the end ALL_TRACKS wraps to the first; otherwise -1 is returned and
     * the current index is kept.
     */
    public int next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only an automatic advance repeats; a manual skip moves on even in ONE_TRACK mode.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }

        // With no current item, playPosition is -1, so play starts at position 0. For example,
        // with 3 items in order and current 2, position 3 is past the end: the result is -1 with
        // OFF or ONE_TRACK, or index 0 with ALL_TRACKS.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    // Moves to the previous item in play order, wrapping to the last when repeating all tracks
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }

        // With no current item this is -2, so the result is -1 unless ALL_TRACKS picks the last
        // position. ONE_TRACK has no effect when going back.
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // For example, shuffle order [2,0,1] at position 0 wraps to position 2, which is index
            // 1.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Reads and writes the saved playlist: a JSON file in the app's files, with its save time.
     */
    public static class Loader {
        public enum LoaderState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        // Set from another thread by the manager to cancel
        public volatile LoaderState state;
        // Save time of the file, in milliseconds
        public long timestamp;

        private Playlist playlist;
        /**
         * The parsed file content, read by the Playlist(Loader, Context) constructor; it stays
         * null until a load succeeds.
         */
        private JSONObject json;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not valid
         * JSON leaves the state FAILED. A load cancelled while reading is not parsed.
         */
        public void load(Context context, String fileName) throws IOException {
            // Marks the load as in progress; the manager can replace this with CANCELLED while the
            // file is being read.
            state = LoaderState.LOADING;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads from the app's private files directory, in 8 KB chunks, wholly into memory.
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                // The stream is closed even when a read fails; the IOException then propagates
                // with the state still LOADING.
                in.close();
            }

            // Cancellation is checked only here, after the whole file has been read, so the parse
            // is skipped but the read is not.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp key fails in the same way as invalid JSON.
                timestamp = json.getLong("timestamp");
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        // Writes the playlist given to the constructor, stamped with the current time
        public void write(DataOutputStream out) throws IOException {
            // Taken before serialising, so the field and the stored timestamp are equal.
            timestamp = System.currentTimeMillis();
            try {
                // Needs the Loader(Playlist) constructor; with the no-argument constructor,
                // playlist is null.
                JSONObject data = playlist.toJson();
                data.put("timestamp", timestamp);
                // Writes the UTF-8 bytes with no length prefix or terminator, matching load, which
                // reads to end of file; the caller owns and closes the stream.
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        // A failed or cancelled load has no playlist to build
        public boolean hasError() {
            return state == LoaderState.FAILED || state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the resource arrays. setTracks keeps each entry as one item;
     * expand() also fetches each feed entry and puts its episodes in its place.
     */
    public static class Expander {
        public enum ExpanderState { PENDING, RUNNING, FIXED, DONE, CANCELLED }

        // Asset folder and playlist id: the folder is the part before the last '/'
        public String path;
        /**
         * expand moves this from PENDING to RUNNING, and build moves it to DONE. Neither replaces
         * CANCELLED, and build leaves FIXED as it is.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * The number of feed episodes to take per feed; 0 or less takes all of them.
         */
        public int maxTracks;
        public boolean repeat;
        public boolean shuffle;
        /**
         * 1 reverses each feed's episodes; any other value keeps the feed's order.
         */
        public int sortOrder;
        public Type playlistType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private String id;
        private String folder;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        // The caller sets path and passes the arrays itself
        public Expander(Context context) {
        }

        public Expander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier entries; titles, descriptions and types must be at least as
            // long as files.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(entryItem(files[i], titles[i], descriptions[i], types[i]));
            }
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The check and the set happen under the lock, so a concurrent cancel() is not
            // overwritten.
            synchronized (this) {
                if (state != ExpanderState.CANCELLED) {
                    state = ExpanderState.RUNNING;
                }
            }

            items.clear();
            // Cancel is checked before each entry and inside each feed fetch; entries added before
            // the cancel are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (TYPE_FEED.equals(types[i])) {
                    // A feed entry's own title and description are dropped; its episodes take its
                    // place, and there may be none.
                    items.addAll(fetchFeed(files[i]));
                } else {
                    items.add(entryItem(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            return this;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public Playlist build() {
            // path must contain '/': "audio/news" gives id "audio/news" and folder "audio", while
            // a path with no '/' makes substring throw StringIndexOutOfBoundsException.
            if (path != null) {
                id = path;
                folder = path.substring(0, path.lastIndexOf('/'));
            }

            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.folder = folder;
            playlist.className = className;
            playlist.type = playlistType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Copied, so later setTracks or expand calls do not change a playlist already built.
            playlist.items = new ArrayList<>(items);
            playlist.maxTracks = maxTracks;
            playlist.repeat = repeat;
            playlist.shuffle = shuffle;
            playlist.sortOrder = sortOrder;
            // The new playlist has no current item, so the shuffled order is not rotated.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            synchronized (this) {
                // A cancelled expander still builds a playlist from whatever was gathered; its
                // state stays CANCELLED.
                if (state != ExpanderState.FIXED && state != ExpanderState.CANCELLED) {
                    state = ExpanderState.DONE;
                }
            }
            return playlist;
        }

        private static AudioItem entryItem(String file, String title, String description, String type) {
            AudioItem item = new AudioItem();
            item.uri = file;
            item.title = title;
            item.description = description;
            // Only the exact word "live" gives LIVE; any other word, or null, gives ON_DEMAND.
            item.streamType = TYPE_LIVE.equals(type) ? AudioItem.StreamType.LIVE : AudioItem.StreamType.ON_DEMAND;
            return item;
        }

        /**
         * Fetches a podcast RSS feed and returns an item for each episode with an enclosure, or
         * nothing when the feed can't be fetched or read. sortOrder 0 keeps the feed's order
         * (newest first), 1 puts the oldest first; maxTracks > 0 takes only that many of the
         * feed's first episodes.
         */
        private ArrayList<AudioItem> fetchFeed(String feedUrl) {
            ArrayList<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                // Ten-second connect and read limits; a timeout lands in the catch and yields no
                // episodes.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                InputStream in = connection.getInputStream();

                XmlPullParser parser = Xml.newPullParser();
                // Element names then keep their prefix, as in "itunes:summary"
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);

                AudioItem episode = null;
                String summary = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !isCancelled()
                        && (maxTracks <= 0 || episodes.size() < maxTracks)) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            episode = new AudioItem();
                            episode.source = feedUrl;
                            summary = null;
                        } else if (episode != null) {
                            if ("title".equals(name)) {
                                // nextText consumes up to the element's end tag, so the loop's
                                // next() continues after it.
                                episode.title = parser.nextText();
                            } else if ("description".equals(name)) {
                                episode.description = parser.nextText();
                            } else if ("itunes:summary".equals(name)) {
                                summary = parser.nextText();
                            } else if ("enclosure".equals(name)) {
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Episodes without an enclosure url are dropped; itunes:summary fills in
                        // only a missing description.
                        if (episode.uri != null) {
                            if (episode.description == null) {
                                episode.description = summary;
                            }
                            episodes.add(episode);
                        }
                        episode = null;
                    }
                    event = parser.next();
                }
                in.close();
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Any failure discards the episodes already parsed and returns an empty list.
                return new ArrayList<>();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // The reversal comes after the maxTracks cut: a newest-first feed of 10 with maxTracks
            // 3 gives the 3 newest, with the oldest of them first.
            if (sortOrder == 1) {
                Collections.reverse(episodes);
            }
            return episodes;
        }
    }
}

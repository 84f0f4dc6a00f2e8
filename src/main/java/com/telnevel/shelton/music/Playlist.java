/*
 * Holds a playlist's tracks and playback position, and moves that position through the tracks.
 * next and previous walk a play order taken from playOrder: 0..n-1 in SEQUENTIAL mode, or the
 * cached shuffleOrder in SHUFFLE mode, which is redrawn whenever its size no longer matches items.
 * PlaylistBuilder and PlaylistExpander create playlists from parallel resource arrays through
 * makeItem. PlaylistLoader writes toJson to a private file with a savedAt time, and the loader
 * constructor reads that JSON back.
 */
package com.telnevel.shelton.music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a play order and repeat and shuffle modes. Two
 * playlists with the same id are the same playlist.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a tap on prev or next; COMPLETED is the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Identity used by isSamePlaylist; it may be null, and two null ids count as the same
     * playlist.
     */
    public String id;
    public String name;
    public String activityClassName;
    public String folder;
    public String category;
    public String description;
    public String options;
    public PlaylistSource source;
    public PlaylistBuilder.BuilderLoadMode loadMode;
    /**
     * Public and mutable; currentIndex, shuffleOrder and the adapter rows all refer to positions
     * in this list.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of item indexes that stays null until shuffle runs or a saved one is loaded.
     */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track: getCurrentItem then returns null, and next or previous
     * start from the first entry of the play order.
     */
    private int currentIndex = -1;

    /**
     * Leaves every field except id at its default; the builders fill in the rest.
     */
    Playlist(String id) {
        this.id = id;
    }

    /** Rebuilds the playlist that a finished loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // json is set only by a successful load, so the loader must have loaded first, or this
        // line throws NullPointerException.
        JSONObject o = loader.json;
        id = string(o, "id");
        name = string(o, "name");
        activityClassName = string(o, "activityClassName");
        folder = string(o, "folder");
        category = string(o, "category");
        description = string(o, "description");
        options = string(o, "options");
        // A null or absent source or loadMode stays null; an unknown name makes valueOf throw
        // IllegalArgumentException.
        source = o.isNull("source") ? null : PlaylistSource.valueOf(o.optString("source"));
        loadMode = o.isNull("loadMode") ? null : PlaylistBuilder.BuilderLoadMode.valueOf(o.optString("loadMode"));
        // An absent mode keeps the field's default (OFF, SEQUENTIAL, Stopped); an unknown name
        // makes valueOf throw IllegalArgumentException.
        repeatMode = RepeatMode.valueOf(o.optString("repeatMode", repeatMode.name()));
        shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", shuffleMode.name()));
        playerState = AudioService.PlaybackState.valueOf(o.optString("playerState", playerState.name()));
        JSONArray array = o.optJSONArray("items");
        for (int n = 0; array != null && n < array.length(); n++) {
            JSONObject i = array.optJSONObject(n);
            // Each stored item needs a type that names a TrackType constant, or valueOf throws
            // IllegalArgumentException.
            AudioItem item = new AudioItem(string(i, "url"), string(i, "title"), string(i, "description"),
                    AudioItem.TrackType.valueOf(i.optString("type")));
            item.album = string(i, "album");
            item.albumArtist = string(i, "albumArtist");
            item.artist = string(i, "artist");
            items.add(item);
        }
        array = o.optJSONArray("shuffleOrder");
        // Without a stored array, shuffleOrder stays null and playOrder draws a fresh one when
        // shuffling.
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int n = 0; n < array.length(); n++) {
                shuffleOrder.add(array.optInt(n));
            }
        }
        // An absent currentIndex reads as -1, meaning no current track.
        currentIndex = o.optInt("currentIndex", -1);
    }

    /**
     * Maps both an absent key and JSON null to Java null, which matches toJson, where a null value
     * leaves the key out.
     */
    private static String string(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private JSONObject toJson() throws JSONException {
        // The enum values are read back by the loader constructor with valueOf; putting a null
        // value drops the key.
        JSONObject o = new JSONObject().put("id", id).put("name", name)
                .put("activityClassName", activityClassName).put("folder", folder)
                .put("category", category).put("description", description).put("options", options)
                .put("source", source).put("loadMode", loadMode).put("repeatMode", repeatMode)
                .put("shuffleMode", shuffleMode).put("playerState", playerState).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("type", item.type)
                    .put("album", item.album).put("albumArtist", item.albumArtist).put("artist", item.artist));
        }
        o.put("items", array);
        if (shuffleOrder != null) {
            // A null shuffleOrder writes no key, so the loaded playlist gets null again.
            o.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return o;
    }

    /** True while the device has a connected network, so the list may be refreshed. */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager reads as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Takes the monitor of Playlist.class, so writes made under it on other threads are seen. */
    public static synchronized void sync() {
    }

    /** Same id, same playlist: a loaded or expanded copy stands for the one it replaces. */
    public boolean isSamePlaylist(Playlist other) {
        // Falls back to comparing ids through EqualsUtils, so two playlists that both have null
        // ids also count as the same.
        return other != null && (other == this || EqualsUtils.areEqual(id, other.id));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Both -1 and size() are out of range.
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An index that is out of range, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: an index past the end makes getCurrentItem return null, and next then
        // picks the first track in play order because indexOf finds nothing.
        currentIndex = index;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** Draws a new random play order. */
    public void shuffle() {
        // Starts again from 0..n-1 before shuffling, so each index appears exactly once; for
        // example, 3 items give a permutation of [0, 1, 2].
        shuffleOrder = sequence();
        Collections.shuffle(shuffleOrder);
    }

    private List<Integer> sequence() {
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < items.size(); n++) {
            order.add(n);
        }
        return order;
    }

    /** The shuffle order while shuffling (a new one when it does not fit the items), else 0..n-1. */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // A fresh list on every call, so changing it does not affect the playlist.
            return sequence();
        }
        // Redraws only when the sizes differ, for example after items grow from 3 to 4; a change
        // to items that keeps the same size keeps the old order.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it. After
     * the last track ALL_TRACKS wraps to the first; otherwise there is no next track and false is
     * returned.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track needs a valid current index; with -1 the method falls through and
        // picks the first track in play order.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // position is -1 when currentIndex is not in the order, so position + 1 is 0 and the first
        // track in play order is chosen.
        int position = order.indexOf(currentIndex);
        // Example, SEQUENTIAL with 3 items: current 1 moves to 2; from 2, ALL_TRACKS moves to 0,
        // while OFF, or ONE_TRACK on a manual move, returns false and stays on 2.
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in play order; from the first only ALL_TRACKS wraps to the last. */
    public boolean previous() {
        // Unlike next, previous has no repeat-one case, so ONE_TRACK behaves here the same as OFF.
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (position < 0) {
            currentIndex = order.get(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /** Track n of the four resource arrays; a missing title, description or type stays empty. */
    static AudioItem makeItem(String[] files, String[] titles, String[] descriptions, String[] types, int n) {
        // The files array sets the track count and n must be below files.length; shorter arrays
        // give null for later tracks, so with 3 files and 2 titles, track 2 has a null title.
        return new AudioItem(files[n], n < titles.length ? titles[n] : null,
                n < descriptions.length ? descriptions[n] : null,
                AudioItem.TrackType.fromName(n < types.length ? types[n] : null));
    }

    /** Builds a playlist directly, from the four resource arrays or with no tracks. */
    public static class PlaylistBuilder {
        public enum BuilderLoadMode { FROM_RESOURCES }

        public String id;
        public BuilderLoadMode loadMode;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set earlier; build copies the items into each new playlist, so a
            // later setTracks does not change playlists already built.
            tracks.clear();
            for (int n = 0; n < files.length; n++) {
                tracks.add(makeItem(files, titles, descriptions, types, n));
            }
        }

        public Playlist build() {
            // currentIndex starts at -1 and shuffleOrder at null, so the first next() picks the
            // first track of the play order.
            Playlist playlist = new Playlist(id);
            playlist.loadMode = loadMode;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /** Fills a playlist from the four resource arrays; cancel() stops it between tracks. */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

        /**
         * volatile so that a cancel() made on one thread is seen by addTracks running on another.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public PlaylistSource source;
        public String category;
        public String description;
        public String options;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name) {
            // One playlist per expander: addTracks appends to it, and build returns this same
            // object on every call.
            playlist = new Playlist(id);
            playlist.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel made before the first call stays
            // CANCELLED and nothing is added.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // Cancellation is checked before each track; tracks already added stay, so the list
            // may be partial.
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                playlist.items.add(makeItem(files, titles, descriptions, trackTypes, n));
            }
            return this;
        }

        public Playlist build() {
            playlist.source = source;
            playlist.category = category;
            playlist.description = description;
            playlist.options = options;
            // A cancelled expander, or one that never added tracks, keeps its state, so callers
            // can use the state to tell whether the list is complete.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, or loads one back. timestamp is the
     * time the loaded file was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * volatile because another thread may set CANCELLED while load is running.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch, taken from System.currentTimeMillis when the file was
         * saved.
         */
        public long timestamp;
        /**
         * Null for a loader made with the no-argument constructor; save dereferences it, so only a
         * loader given a playlist can save.
         */
        private final Playlist playlist;
        /**
         * Set by load and read by the Playlist(PlaylistLoader, Context) constructor.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** A missing file throws FileNotFoundException; one that cannot be parsed, IOException. */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING advances, so a state that another thread sets during the read is kept.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                json = new JSONObject(IoUtils.readText(in));
                // An absent savedAt makes getLong throw JSONException, which is rethrown as
                // IOException; an exception leaves the state at RUNNING.
                timestamp = json.getLong("savedAt");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (state == LoadState.RUNNING) {
                state = LoadState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // MODE_PRIVATE replaces any existing file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // savedAt is added only here, and load reads it back into timestamp; the text is
                // written as UTF-8 to match readText.
                out.write(playlist.toJson().put("savedAt", System.currentTimeMillis()).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}

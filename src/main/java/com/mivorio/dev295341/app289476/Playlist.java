package com.mivorio.dev295341.app289476;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, built from a screen's resource arrays by
 * {@link PlaylistBuilder} and stored as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a user's next/previous; AUTOMATIC is the move at the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Track types, as written in the RadioNNNNNN_track_types arrays: a live stream (station URL),
     * an asset (file under the playlist folder in assets/), a remote file (http URL) and a remote
     * playlist (.m3u or .pls URL, expanded into its entries).
     */
    public enum TrackType {
        STREAM("stream"), ASSET("asset"), FILE("file"), PLAYLIST("playlist");

        public final String token;

        TrackType(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromToken(String token) {
            for (TrackType type : values()) {
                if (type.token.equals(token)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    private static final Random random = new Random();

    /** The path given to the builder, e.g. "Radio133866/radio_playlist_...". */
    public String id = "";
    public String title = "";
    public String description;
    public String image;
    public String author;
    public String info;
    /** Assets folder of the tracks: the part of the id before the last '/'. */
    public String folder = "";
    /** The screen that owns the playlist. */
    public String className;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = (id != null) ? id : "";
        int slash = this.id.lastIndexOf('/');
        this.folder = (slash > 0) ? this.id.substring(0, slash) : "";
        this.items = items;
    }

    /** Called by the screens before they hand a playlist to the service; there is nothing to set up. */
    public static void prepare() {
    }

    /** True when the arrays name a remote playlist, which must be fetched before it can be played. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.PLAYLIST.token.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index) || index == -1) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end it wraps for a manual move or ALL_TRACKS; an automatic
     * move with ONE_TRACK stays on the track. Returns false when there is no next track.
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = currentIndex + 1;
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            do {
                next = random.nextInt(items.size());
            } while (next == currentIndex);
        }
        if (next >= items.size()) {
            if (mode != AdvanceMode.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track, wrapping to the last one. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /** True when the other playlist is the same list (same id), whatever its tracks. */
    public boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** True only for this very instance. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist. Screens set path (and the modes and className); the playlist managers
     * pass id and title and copy the other metadata from the playlist they expand.
     */
    public static class PlaylistBuilder {

        private enum BuildState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String image;
        public String author;
        public String info;
        public String path;
        public String className;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile BuildState state = BuildState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the resource arrays as they are; remote playlists are not fetched. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.fromToken(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks; each remote playlist is fetched over HTTP and its entries are added in
         * its place. A failed fetch makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state != BuildState.PENDING) {
                return this;
            }
            state = BuildState.RUNNING;
            for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
                TrackType type = TrackType.fromToken(types[i]);
                if (type != TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    addEntries(files[i], fetch(files[i]), titles[i], descriptions[i]);
                } catch (IOException e) {
                    if (state == BuildState.RUNNING) {
                        state = BuildState.FAILED;
                    }
                }
            }
            if (state == BuildState.RUNNING) {
                state = BuildState.PENDING;
            }
            return this;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (state != BuildState.RUNNING) {
                    throw new IOException("Cancelled");
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return out.toString("UTF-8");
            } catch (RuntimeException e) {
                // The JDK can throw unchecked when cancel() disconnects a request in progress.
                if (state == BuildState.CANCELLED) {
                    throw new IOException("Cancelled", e);
                }
                throw e;
            } finally {
                connection = null;
                conn.disconnect();
            }
        }

        /** Parses .pls (FileN=/TitleN=) or .m3u (#EXTINF titles, one URL a line). */
        private void addEntries(String listUrl, String body, String listTitle, String listDescription)
                throws IOException {
            URL base = new URL(listUrl);
            List<String> files = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            String[] lines = body.split("\r?\n");
            if (body.trim().toLowerCase().startsWith("[playlist]")) {
                for (String line : lines) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    String key = (eq > 0) ? line.substring(0, eq).toLowerCase() : "";
                    if (key.matches("(file|title)\\d+")) {
                        int n = Integer.parseInt(key.replaceAll("\\D", ""));
                        List<String> list = key.startsWith("file") ? files : titles;
                        while (list.size() < n) {
                            list.add(null);
                        }
                        list.set(n - 1, line.substring(eq + 1).trim());
                    }
                }
            } else {
                String title = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        files.add(line);
                        titles.add(title);
                        title = null;
                    }
                }
            }
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i) == null) {
                    continue;
                }
                String uri = new URL(base, files.get(i)).toString();
                String title = (i < titles.size() && titles.get(i) != null && titles.get(i).length() > 0)
                        ? titles.get(i) : listTitle;
                items.add(new AudioItem(uri, title, listDescription, entryType(uri)));
            }
        }

        /** An entry naming an audio file is a remote file; anything else is a live stream. */
        private static TrackType entryType(String uri) {
            String path = uri.toLowerCase();
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            return path.matches(".*\\.(mp3|wav|ogg|m4a|aac|flac)$") ? TrackType.FILE : TrackType.STREAM;
        }

        /** Null when fetching a remote playlist failed. */
        public Playlist build() {
            if (state == BuildState.FAILED) {
                return null;
            }
            if (state != BuildState.CANCELLED) {
                state = BuildState.FINISHED;
            }
            Playlist playlist = new Playlist((id != null) ? id : path, new ArrayList<AudioItem>(items));
            playlist.title = (title != null) ? title : "";
            playlist.description = description;
            playlist.image = image;
            playlist.author = author;
            playlist.info = info;
            playlist.className = className;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops adding tracks and aborts a fetch in progress. */
        public void cancel() {
            state = BuildState.CANCELLED;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /** Created and not yet built. */
        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        /** Fetching remote playlists. */
        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's files directory. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED by the managers from the main thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Last modification of the file read by load(), in epoch milliseconds. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file; a malformed file fails the loader. */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(fileName);
            timestamp = context.getFileStreamPath(fileName).lastModified();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                playlist = fromJson(new JSONObject(out.toString("UTF-8")));
            } catch (JSONException | IllegalArgumentException e) {
                playlist = null;
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
                return;
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /** The playlist read by load(), or null. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            byte[] data;
            try {
                data = toJson(playlist).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                out.close();
            }
            state = LoaderState.FINISHED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.putOpt("description", playlist.description);
            json.putOpt("image", playlist.image);
            json.putOpt("author", playlist.author);
            json.putOpt("info", playlist.info);
            json.putOpt("className", playlist.className);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.token);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), TrackType.fromToken(track.getString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), items);
            playlist.title = json.optString("title");
            playlist.description = json.optString("description", null);
            playlist.image = json.optString("image", null);
            playlist.author = json.optString("author", null);
            playlist.info = json.optString("info", null);
            playlist.className = json.optString("className", null);
            return playlist;
        }
    }
}

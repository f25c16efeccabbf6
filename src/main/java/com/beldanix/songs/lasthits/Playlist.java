package com.beldanix.songs.lasthits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of tracks with the current track and the play modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    // COMPLETED is the reason AudioService gives when a track ends by itself
    public enum TrackAdvanceReason { MANUAL, COMPLETED }

    public enum LoadMode { AUTOMATIC }

    // The assets folder of the shipped tracks and playlist files
    static final String AUDIO_FOLDER = "audio";

    /**
     * The application context, for reading assets. The manager builds its PlaylistExpander with an
     * id and a name only, so the context is kept from the last PlaylistBuilder or loaded playlist.
     */
    private static Context appContext;

    public String id, name, sourcePath, audioFolder, ownerClassName;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public int currentIndex, currentPosition;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /**
     * Reads the playlist that file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        appContext = context.getApplicationContext();
        JSONObject json = file.json;
        id = string(json, "id");
        name = string(json, "name");
        sourcePath = string(json, "sourcePath");
        audioFolder = string(json, "audioFolder");
        ownerClassName = string(json, "ownerClassName");
        currentIndex = json.optInt("currentIndex");
        currentPosition = json.optInt("currentPosition");
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
        loadMode = LoadMode.valueOf(json.optString("loadMode"));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"), AudioItem.Type.valueOf(o.optString("type")));
            item.artist = string(o, "artist");
            item.album = string(o, "album");
            item.year = string(o, "year");
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        for (int i = 0; i < array.length(); i++) {
            shuffleOrder.add(array.optInt(i));
        }
    }

    // A missing key stands for null, because JSONObject.put drops null values
    private static String string(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * True when the shipped track types hold a playlist file, which must be expanded into its
     * tracks.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio535675_track_types)) {
            if (AudioItem.Type.valueOf(type).isPlaylistFile()) return true;
        }
        return false;
    }

    /**
     * Throws IllegalStateException until a PlaylistBuilder or a loaded playlist has supplied the
     * context.
     */
    public static void checkInitialized() {
        if (appContext == null) throw new IllegalStateException("Playlist has no context yet");
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * ONE_TRACK keeps a track that ended by itself. Past the last track ALL_TRACKS wraps round, and
     * otherwise false is returned with the index unchanged.
     */
    public boolean next(TrackAdvanceReason reason) {
        if (items.isEmpty()) return false;
        if (repeatMode == RepeatMode.ONE_TRACK && reason == TrackAdvanceReason.COMPLETED) return true;
        return moveTo(orderPosition() + 1);
    }

    /**
     * Before the first track ALL_TRACKS wraps to the last one, and otherwise false is returned.
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        return moveTo(orderPosition() - 1);
    }

    // The position of the current track in play order, -1 when there is none
    private int orderPosition() {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private boolean moveTo(int position) {
        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = position < 0 ? items.size() - 1 : 0;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * Makes a new random play order of all the indices.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && EqualityUtils.areEqual(id, other.id);
    }

    private static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
        }
        return list;
    }

    /**
     * Builds a playlist from the track arrays as they are, without expanding playlist files.
     */
    public static class PlaylistBuilder {

        public enum BuilderSource { RESOURCES }

        public String path, activityClassName;
        public BuilderSource source = BuilderSource.RESOURCES;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            appContext = context.getApplicationContext();
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items = toItems(files, titles, descriptions, types);
        }

        /**
         * The path is the id and the source path. Its last part is the name.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlist.sourcePath = path;
            playlist.name = path.substring(path.lastIndexOf('/') + 1);
            playlist.audioFolder = AUDIO_FOLDER;
            playlist.ownerClassName = activityClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON, or loads one from the app's private files.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        // When the file was saved, in milliseconds since the epoch
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it is not
         * valid JSON. A cancel leaves the state CANCELLED and nothing loaded.
         */
        public void load(Context context, String filename) throws IOException {
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) return;
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = FileState.FINISHED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON, stamped with the current time.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject o = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("sourcePath", playlist.sourcePath)
                        .put("audioFolder", playlist.audioFolder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("currentIndex", playlist.currentIndex)
                        .put("currentPosition", playlist.currentPosition)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("loadMode", playlist.loadMode.name())
                        .put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                out.write(o.put("items", array).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each M3U or PLS entry (an asset under the
     * audio folder, or an http(s) address) with the tracks it lists.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        // A PLS line such as "File1=a.mp3", "Title1=A" or "Length1=-1"
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

        public volatile ExpanderState state = ExpanderState.PENDING;
        public int currentIndex, currentPosition;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String id, name;
        private final List<AudioItem> entries = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            entries.addAll(toItems(files, titles, descriptions, types));
            return this;
        }

        /**
         * Returns null when cancelled or when a playlist file cannot be read.
         */
        public Playlist build() {
            if (isCancelled()) return null;
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            try {
                for (AudioItem entry : entries) {
                    if (isCancelled()) return null;
                    if (entry.type.isPlaylistFile()) {
                        playlist.items.addAll(expand(entry));
                    } else {
                        playlist.items.add(entry);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = ExpanderState.FAILED;
                return null;
            }
            // The id is the builder's path, so it is also the source path
            playlist.id = playlist.sourcePath = id;
            playlist.name = name;
            playlist.audioFolder = AUDIO_FOLDER;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffle();
            if (isCancelled()) return null;
            state = ExpanderState.FINISHED;
            return playlist;
        }

        /**
         * Reads the tracks a playlist file lists. An M3U "#EXTINF:" line gives the next track's
         * title, and a negative length there or in a PLS "Length" marks a live stream. Entries of
         * a remote file are resolved against its address.
         */
        private List<AudioItem> expand(AudioItem entry) throws IOException {
            InputStream in = entry.isRemote() ? ((HttpURLConnection) new URL(entry.uri).openConnection()).getInputStream()
                    : appContext.getAssets().open(AUDIO_FOLDER + "/" + entry.uri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            Map<String, AudioItem> tracks = new LinkedHashMap<>();
            AudioItem next = new AudioItem(null, null, entry.description, AudioItem.Type.FILE);
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (entry.type == AudioItem.Type.PLS) {
                        Matcher m = PLS_LINE.matcher(line);
                        if (!m.matches()) continue;
                        AudioItem track = tracks.get(m.group(2));
                        if (track == null) {
                            track = new AudioItem(null, null, entry.description, AudioItem.Type.FILE);
                            tracks.put(m.group(2), track);
                        }
                        String key = m.group(1).toLowerCase(Locale.US);
                        if (key.equals("file")) track.uri = resolve(entry, m.group(3).trim());
                        else if (key.equals("title")) track.title = m.group(3).trim();
                        else if (m.group(3).trim().startsWith("-")) track.type = AudioItem.Type.STREAM;
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        next.title = comma < 0 ? null : line.substring(comma + 1).trim();
                        next.type = line.startsWith("#EXTINF:-") ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        next.uri = resolve(entry, line);
                        tracks.put(String.valueOf(tracks.size()), next);
                        next = new AudioItem(null, null, entry.description, AudioItem.Type.FILE);
                    }
                }
            } finally {
                reader.close();
            }
            // A track without a title shows its address
            for (AudioItem track : tracks.values()) {
                if (track.title == null) track.title = track.uri;
            }
            return new ArrayList<>(tracks.values());
        }

        private static String resolve(AudioItem entry, String uri) throws IOException {
            return entry.isRemote() ? new URL(new URL(entry.uri), uri).toString() : uri;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}

package com.dorvano.the.nature.healing;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current track and play modes.
 */
public class Playlist extends PlaylistSettings {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * Why the list moves on: a user's request, or the end of the current track (which repeats the
     * track in ONE_TRACK mode).
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Shared by all playlists; used only for shuffle picks.
     */
    private static final Random random = new Random();

    /**
     * The player state copied from the audio service, kept with the list.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * Volatile because the current track is read from other threads; -1 means no current track.
     */
    private volatile int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        // The list is kept, not copied; build() hands in its own copy.
        this.items = items;
    }

    /**
     * Whether a station's list has entries that must be expanded (playlist files on a server). Such
     * a list is loaded or expanded by the station's playlist manager; any other list is built from
     * the resources on the spot.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        for (String type : types) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing needs preparing before two lists are compared.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out of range, -1 included, gives null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return The index of the current track, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track: at random when shuffling, else the following one. Past the last track
     * the list starts again when repeating all tracks and has no current track otherwise. A track
     * that ends while repeating one track stays current.
     */
    public void advance(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            // An empty list has no current track, whatever the modes.
            currentIndex = -1;
        } else if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            // Only a track that ended repeats; a MANUAL advance moves on even in ONE_TRACK mode.
            return;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Any track but the current one; any track at all when there is none.
            int next = random.nextInt(currentIndex == -1 ? size : size - 1);
            currentIndex = currentIndex != -1 && next >= currentIndex ? next + 1 : next;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /**
     * Moves to the previous track; before the first it goes to the last when repeating all tracks
     * and stays on the first otherwise.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Also reached from no current track, which goes to the last or the first track.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * @return The index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal item that is a different object is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return The index of the first item with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Every item needs a non-null uri; with duplicates the earliest wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Identity: the very same playlist object.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * The same playlist: one of the same owner.
     */
    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even this same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Builds a playlist from a station's resource arrays, expanding the entries that are playlist
     * files on a server into their streams. Settings set on it are carried to the list it builds.
     */
    public static class PlaylistExpander extends PlaylistSettings {
        /**
         * Goes from PENDING to RUNNING in expand() and to FINISHED when expand() or build() ends,
         * even after a cancel.
         */
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile int stage = PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        /**
         * An expander for the list of this owner and name; the name is the station's asset folder.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.folder = name;
        }

        /**
         * Adds the tracks of a station's four parallel arrays as they are, without expanding.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The arrays are indexed in step with files: a shorter one throws, and extra entries
            // are ignored.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of a station's four parallel arrays, replacing each playlist entry by the
         * streams its file names; an entry whose file cannot be read stays as it is. Runs on a worker
         * thread and stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            stage = RUNNING;
            // Cancel is checked between entries; a playlist file being read is finished first.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                List<String> streams = null;
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        streams = readStreamUris(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A file with no stream lines is also kept as the original entry.
                if (streams == null || streams.isEmpty()) {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                for (String stream : streams) {
                    // Every stream shares the entry's title and description; a file with File1 and
                    // File2 lines gives two STREAM tracks.
                    tracks.add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.TrackType.STREAM));
                }
            }
            stage = FINISHED;
            return this;
        }

        /**
         * The stream addresses of a PLS or M3U playlist file.
         */
        private static List<String> readStreamUris(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> streams = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.toLowerCase(java.util.Locale.US).matches("file\\d+=.*")) {
                        streams.add(line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.startsWith("http://") || line.startsWith("https://")) {
                        streams.add(line);
                    }
                }
            } finally {
                connection.disconnect();
            }
            return streams;
        }

        /**
         * The list of the tracks added so far, also after a cancel.
         */
        public Playlist build() {
            // Copied so that tracks added later do not change the built list.
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            copySettingsTo(playlist);
            if (playlist.name == null) {
                // With no name set, the station's folder names the list.
                playlist.name = folder;
            }
            stage = FINISHED;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return stage == PENDING;
        }

        public boolean isRunning() {
            return stage == RUNNING;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a private JSON file with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread; the loader polls it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or parsed
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // A missing file throws FileNotFoundException, which is caught below and marks the
            // load FAILED.
            try (InputStream in = context.openFileInput(filename)) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (state == LoaderState.CANCELLED) {
                        // Returning here skips finish(), so the state stays CANCELLED and json is
                        // not set by this load.
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // The whole file is read before parsing; a missing "timestamp" throws and counts
                // as a failed load.
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IOException e) {
                finish(LoaderState.FAILED);
                // JSON errors are wrapped so callers only handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        /**
         * The loaded playlist, with its saved id, settings, modes, current track and items.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            if (json == null) {
                // Needs a load that got as far as parsing.
                throw new IOException("No playlist loaded");
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // "uri" and "type" are required. Null fields were left out by save(), because
                    // JSONObject.put with a null value removes the key, so they read back as null
                    // here.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.readSettings(json);
                // Restored as saved; it is not checked against the number of items.
                result.currentIndex = json.getInt("currentIndex");
                result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject o = new JSONObject();
                // Set before writing, so the field matches the saved stamp.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                // Needs the playlist given to the constructor.
                playlist.writeSettings(o);
                o.put("currentIndex", playlist.currentIndex);
                o.put("playerState", playlist.playerState.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                o.put("items", array);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                finish(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish(LoaderState.DONE);
        }

        private synchronized void finish(LoaderState end) {
            // A cancel set while loading or saving is kept rather than overwritten with DONE or
            // FAILED.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * True when the last load or save gave no result.
         */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}

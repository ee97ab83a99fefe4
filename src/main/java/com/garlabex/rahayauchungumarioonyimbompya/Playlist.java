package com.garlabex.rahayauchungumarioonyimbompya;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A screen's list of tracks with a cursor (the current track), a play order for shuffling and
 * the repeat and shuffle modes. Playlists are made by a {@link PlaylistExpander}, either from a
 * screen's resource arrays or by a playlist manager that expands remote playlists, and are
 * stored as JSON by a {@link PlaylistFile}.
 */
class Playlist
{
    private static final String TAG = "Playlist";
    private static final Random RANDOM = new Random();

    /** What happens when the last track ends, or next is pressed on it */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether the tracks play in list order or in the shuffled play order */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist's tracks come from */
    enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on */
    enum AdvanceReason
    {
        /** The user asked for the next track */
        MANUAL,
        /** The current track played to its end */
        TRACK_COMPLETED
    }

    /** The owning screen's class name; playlists with the same id are the same list */
    String id;
    /** Asset sub-folder: an asset track is opened as folder + "/" + uri when this is not empty */
    String folder;
    String title;
    /**
     * Defaults match those build() applies for null, so direct and built playlists agree.
     */
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state as last copied from the service; never null */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Metadata carried along unchanged when the list is expanded and stored */
    String extra, tag, fileBase, titleBase, descBase, typeBase, description, category, author, language;

    private final List<AudioItem> items;
    /** -1 when there is no current track */
    private volatile int currentIndex = -1;
    /** Play order: order[k] is the index of the k-th track to play; null until first shuffled */
    private int[] order;

    private Playlist(List<AudioItem> items)
    {
        this.items = items;
    }

    /**
     * Called before the current index of the service's playlist is read. The cursor is volatile,
     * so it is always read fresh and there is nothing to bring up to date; in particular the
     * index is left as it is.
     */
    static void sync()
    {
    }

    /**
     * Tells whether a screen's track list needs a playlist manager to expand it: it holds a
     * "playlist" entry, or a remote entry naming a .m3u or .pls file.
     *
     * @param typesArrayId the array of track types
     * @param filesArrayId the array of track files
     */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < files.length; i++)
            if (isPlaylistEntry(files[i], entry(types, i)))
                return true;
        return false;
    }

    private static boolean isPlaylistEntry(String file, String type)
    {
        if ("playlist".equalsIgnoreCase(type))
            return true;
        // An asset type is never fetched, whatever its file name. Only an explicit "playlist" type
        // bypasses the extension test.
        if ("asset".equalsIgnoreCase(type) || file == null)
            return false;
        String path = file.toLowerCase(Locale.ROOT);
        // The query is dropped before the extension test, so "x.M3U?id=1" counts as a playlist.
        // Case is ignored.
        int query = path.indexOf('?');
        if (query >= 0)
            path = path.substring(0, query);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private static String entry(String[] array, int index)
    {
        // Parallel arrays may be shorter than files. A missing entry reads as "", which gives a
        // FILE track with empty text.
        return array != null && index < array.length ? array[index] : "";
    }

    /**
     * @return true when other is a playlist with the same id; false for null
     */
    boolean isSamePlaylist(Playlist other)
    {
        // Two playlists with null ids count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * @return true when other is this very object
     */
    boolean isIdentical(Playlist other)
    {
        return other == this;
    }

    /**
     * @return true when other plays the same tracks in the same order, so shuffling it again is
     *         not needed
     */
    boolean hasSameOrder(Playlist other)
    {
        if (other == this)
            return true;
        // Different sizes are never the same order, and this also keeps orderAt within bounds for
        // the loop.
        if (other == null || other.size() != size())
            return false;
        for (int k = 0; k < size(); k++)
        {
            String uri = items.get(orderAt(k)).uri;
            String otherUri = other.items.get(other.orderAt(k)).uri;
            if (uri == null ? otherUri != null : !uri.equals(otherUri))
                return false;
        }
        return true;
    }

    int size()
    {
        return items.size();
    }

    /**
     * @return the track at the index, or null for an invalid index
     */
    AudioItem itemAt(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * @return true when the index is that of the current track, the one the player commands act on
     */
    boolean isPlayable(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * @return the uri of the track at the index, its key in the download cache; null if invalid
     */
    String getItemKey(int index)
    {
        AudioItem item = itemAt(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the index of the same entry (same uri, title, description and type), or -1
     */
    int indexOf(AudioItem item)
    {
        if (item == null)
            return -1;
        for (int i = 0; i < items.size(); i++)
        {
            AudioItem candidate = items.get(i);
            // && binds tighter than ||: either the same object, or matching uri, stream type,
            // title and description.
            if (candidate == item || item.matches(candidate) && item.streamType == candidate.streamType
                    && same(item.title, candidate.title) && same(item.description, candidate.description))
                return i;
        }
        return -1;
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return the index of the first track with this uri, or -1
     */
    int indexOfUri(String uri)
    {
        if (uri != null)
            for (int i = 0; i < items.size(); i++)
                if (uri.equals(items.get(i).uri))
                    return i;
        return -1;
    }

    /**
     * @return the current track's index, -1 for none
     */
    int currentIndex()
    {
        return currentIndex;
    }

    /**
     * @param index the new current track; an invalid index leaves no current track (-1)
     */
    void setCurrentIndex(int index)
    {
        // Any out-of-range value, including for an empty list, leaves no current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * @return the current track, or null for none
     */
    AudioItem currentItem()
    {
        return itemAt(currentIndex);
    }

    /**
     * Re-randomises the play order. The current track, if any, is put first, so every other
     * track follows it before the order comes round again.
     */
    void shuffle()
    {
        int n = items.size();
        int[] newOrder = new int[n];
        for (int i = 0; i < n; i++)
            newOrder[i] = i;
        // Fisher-Yates shuffle: each position i takes a random element from 0..i, so every order
        // is equally likely.
        for (int i = n - 1; i > 0; i--)
        {
            int j = RANDOM.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        int current = currentIndex;
        // Swaps the current track to the front. For example, {1, 2, 0} with current 0 becomes {0,
        // 2, 1}. With current -1 nothing matches and the order stays as shuffled.
        for (int k = 0; k < n; k++)
            if (newOrder[k] == current)
            {
                newOrder[k] = newOrder[0];
                newOrder[0] = current;
                break;
            }
        order = newOrder;
    }

    /**
     * @return the index of the track at play position k (the shuffled order when one exists)
     */
    private int orderAt(int k)
    {
        int[] o = order;
        // Ignores a stale order whose length no longer matches the list. Unlike playAt, it never
        // reshuffles, and it uses the order even in SEQUENTIAL mode.
        return o != null && o.length == items.size() ? o[k] : k;
    }

    /**
     * @return the index of the track at play position k in the current shuffle mode
     */
    private int playAt(int k)
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return k;
        // The order is rebuilt lazily when none exists or the list size changed. Any positionOf or
        // playAt call in SHUFFLE mode may therefore reshuffle.
        if (order == null || order.length != items.size())
            shuffle();
        return order[k];
    }

    /**
     * @return the play position of the track at the index in the current shuffle mode
     */
    private int positionOf(int index)
    {
        for (int k = 0; k < items.size(); k++)
            if (playAt(k) == index)
                return k;
        return -1;
    }

    /**
     * Moves the cursor to the next track in play order. With no current track it moves to the
     * first one. When a track ends with ONE_TRACK repeat, the cursor stays on it. At the end of
     * the order it wraps round, unless repeat is OFF.
     *
     * @return true if there is a track to play at the cursor, false (cursor unchanged) if not
     */
    boolean advance(AdvanceReason reason)
    {
        int n = items.size();
        if (n == 0)
            return false;
        int current = currentIndex;
        if (!isValidIndex(current))
        {
            // With no current track, the first play position is taken. In SHUFFLE mode this may
            // create the order first.
            currentIndex = playAt(0);
            return true;
        }
        // Only a completed track repeats. MANUAL next still moves on with ONE_TRACK, and wraps
        // because ONE_TRACK is not OFF.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // Steps in play order, not list order. With order {2, 0, 1} and current 0, the position is
        // 1, so the next index is order[2] = 1.
        int next = positionOf(current) + 1;
        if (next >= n)
        {
            if (repeatMode == RepeatMode.OFF)
                return false;
            next = 0;
        }
        currentIndex = playAt(next);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order, wrapping round at the start unless
     * repeat is OFF. With no current track it moves to the last one.
     *
     * @return true if the cursor moved, false (cursor unchanged) if not
     */
    boolean moveToPrevious()
    {
        int n = items.size();
        if (n == 0)
            return false;
        int current = currentIndex;
        if (!isValidIndex(current))
        {
            // With no current track, the last play position is taken.
            currentIndex = playAt(n - 1);
            return true;
        }
        int previous = positionOf(current) - 1;
        if (previous < 0)
        {
            if (repeatMode == RepeatMode.OFF)
                return false;
            previous = n - 1;
        }
        currentIndex = playAt(previous);
        return true;
    }

    /**
     * Builds a playlist: from a screen's resource arrays at once ({@link #withTracks}), or on a
     * playlist manager's worker thread, where remote .m3u and .pls playlists are fetched and
     * their entries become tracks ({@link #addTracks}). {@link #cancel()} may be called from
     * another thread to stop an expansion.
     */
    static class PlaylistExpander
    {
        private static final int TIMEOUT_MILLIS = 15000;
        private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
                "mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "mp4", "wma");

        /** Becomes the playlist's id: the owning screen's class name */
        String id;
        /** Becomes the playlist's asset folder */
        String folder;
        String title;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String extra, tag, fileBase, titleBase, descBase, typeBase, description, category, author, language;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean running, finished, cancelled;
        private volatile HttpURLConnection connection;

        /**
         * @param context the screen; the playlist takes its title
         */
        PlaylistExpander(Context context)
        {
            CharSequence screenTitle = context instanceof Activity ? ((Activity) context).getTitle() : null;
            title = screenTitle != null ? screenTitle.toString() : null;
        }

        PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander(String id, PlaylistSource source)
        {
            this.id = id;
            this.source = source;
        }

        /**
         * Adds one track per entry of the resource arrays, without network access: a playlist
         * entry is kept as it is, unexpanded, until a playlist manager expands the list.
         *
         * @return this expander
         */
        PlaylistExpander withTracks(Context context, int filesArrayId, int titlesArrayId,
                                    int descriptionsArrayId, int typesArrayId)
        {
            Resources resources = context.getResources();
            add(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId),
                    false);
            return this;
        }

        /**
         * Adds one track per entry; each playlist entry is fetched over HTTP and its entries
         * become tracks (a FILE track when the path has an audio file extension, else a LIVE
         * stream). An entry that cannot be fetched adds nothing. Runs on a worker thread and
         * stops early when cancelled.
         *
         * @return this expander
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            running = true;
            try
            {
                add(files, titles, descriptions, types, true);
            }
            finally
            {
                // Runs even if add throws, so isRunning never stays true.
                running = false;
                finished = true;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types,
                         boolean expand)
        {
            // Cancellation is checked before each entry, so tracks added so far are kept.
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                String type = entry(types, i);
                if (expand && isPlaylistEntry(files[i], type))
                    expand(files[i], entry(titles, i), entry(descriptions, i));
                else
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            "asset".equalsIgnoreCase(type) ? AudioItem.StreamType.ASSET
                            : "live".equalsIgnoreCase(type) ? AudioItem.StreamType.LIVE
                            : AudioItem.StreamType.FILE));
            }
        }

        private void expand(String file, String title, String description)
        {
            try
            {
                URL url = new URL(file);
                String text = fetch(url);
                String path = url.getPath().toLowerCase(Locale.ROOT);
                // The content is checked too, so a PLS list served under another extension is
                // still read as PLS.
                boolean pls = path.endsWith(".pls")
                        || text.trim().toLowerCase(Locale.ROOT).startsWith("[playlist]");
                for (String[] entry : pls ? readPls(text) : readM3u(text))
                {
                    // Relative locations resolve against the playlist's own url, e.g. "song.mp3"
                    // lands in the playlist's folder.
                    URL trackUrl = new URL(url, entry[0]);
                    // An entry's own title wins. An untitled entry takes the playlist entry's
                    // title.
                    String trackTitle = entry[1] != null && entry[1].length() > 0 ? entry[1] : title;
                    items.add(new AudioItem(trackUrl.toString(), trackTitle, description,
                            hasAudioExtension(trackUrl.getPath()) ? AudioItem.StreamType.FILE
                            : AudioItem.StreamType.LIVE));
                }
            }
            catch (IOException e)
            {
                // Cancellation surfaces as InterruptedIOException and is expected, so only real
                // failures are logged. The entry then adds no tracks.
                if (!cancelled)
                    Log.w(TAG, "Cannot expand " + file, e);
            }
        }

        private String fetch(URL url) throws IOException
        {
            String protocol = url.getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol))
                throw new IOException("Not a web address: " + url);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            // The connection is published before cancelled is checked, and cancel() sets cancelled
            // before reading the connection. Both fields are volatile, so a cancel at any moment
            // is seen here or disconnects the connection.
            connection = c;
            try
            {
                if (cancelled)
                    throw new InterruptedIOException("Cancelled");
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                int code = c.getResponseCode();
                // Any 2xx status is accepted.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code + " for " + url);
                StringBuilder text = new StringBuilder();
                try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))
                {
                    char[] buffer = new char[4096];
                    int n;
                    // A cancel ends the read between chunks. The check after the loop then turns
                    // the partial text into an InterruptedIOException.
                    while (!cancelled && (n = in.read(buffer)) != -1)
                        text.append(buffer, 0, n);
                }
                if (cancelled)
                    throw new InterruptedIOException("Cancelled");
                return text.toString();
            }
            catch (RuntimeException e)
            {
                // A connection disconnected by cancel() from another thread may fail unchecked.
                if (!cancelled)
                    throw e;
                throw new InterruptedIOException("Cancelled");
            }
            finally
            {
                // Cleared before disconnect, so a later cancel() does not touch a connection this
                // fetch has finished with.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * @return [location, title or null] per entry of an M3U list (titles from #EXTINF lines)
         */
        private static List<String[]> readM3u(String text)
        {
            List<String[]> entries = new ArrayList<>();
            String pendingTitle = null;
            for (String line : text.split("\r\n|\r|\n"))
            {
                // A BOM is dropped on every line, not only the first, so it never ends up in a
                // location.
                line = line.replace("\uFEFF", "").trim();
                if (line.length() == 0)
                    continue;
                if (line.startsWith("#"))
                {
                    if (line.regionMatches(true, 0, "#EXTINF:", 0, 8))
                    {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Name" gives "Name". The title applies only to the next
                        // location line and is cleared after it.
                        pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    continue;
                }
                entries.add(new String[] {line, pendingTitle});
                pendingTitle = null;
            }
            return entries;
        }

        /**
         * @return [location, title or null] per FileN entry of a PLS list, titles from TitleN
         */
        private static List<String[]> readPls(String text)
        {
            Map<String, String[]> byNumber = new LinkedHashMap<>();
            for (String line : text.split("\r\n|\r|\n"))
            {
                int equals = line.indexOf('=');
                if (equals < 0)
                    continue;
                String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(equals + 1).trim();
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                if (field < 0)
                    continue;
                // The number after the key is the grouping key, e.g. "file2" and "title2" fill the
                // same entry under "2". LinkedHashMap keeps first-seen order.
                String number = key.substring(field == 0 ? 4 : 5);
                String[] entry = byNumber.get(number);
                if (entry == null)
                    byNumber.put(number, entry = new String[2]);
                entry[field] = value;
            }
            List<String[]> entries = new ArrayList<>();
            for (String[] entry : byNumber.values())
                if (entry[0] != null && entry[0].length() > 0)
                    entries.add(entry);
            return entries;
        }

        private static boolean hasAudioExtension(String path)
        {
            int dot = path.lastIndexOf('.');
            // The dot must come after the last slash. For example, "/a.mp3/stream" has no
            // extension and is treated as LIVE.
            return dot > path.lastIndexOf('/')
                    && AUDIO_EXTENSIONS.contains(path.substring(dot + 1).toLowerCase(Locale.ROOT));
        }

        /**
         * Stops an expansion from another thread; a fetch under way is broken off.
         */
        void cancel()
        {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        boolean isRunning()
        {
            return running;
        }

        /**
         * @return true while the expansion has not started yet
         */
        boolean isPending()
        {
            // Only addTracks sets running and finished.
            return !running && !finished && !cancelled;
        }

        boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * @return the playlist; never null, with no tracks if none were added
         */
        Playlist build()
        {
            // Copied, so the built playlist does not change if the expander later gets more
            // tracks.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = folder;
            playlist.title = title;
            // Null modes fall back to the defaults; the Playlist fields are relied on never to be
            // null.
            playlist.source = source != null ? source : PlaylistSource.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.extra = extra;
            playlist.tag = tag;
            playlist.fileBase = fileBase;
            playlist.titleBase = titleBase;
            playlist.descBase = descBase;
            playlist.typeBase = typeBase;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            return playlist;
        }
    }

    /**
     * Stores a playlist as JSON in the app's files folder and reads it back. A playlist manager
     * runs load and save on its worker thread and may set {@link #cancelMode} from the main
     * thread to stop them.
     */
    static class PlaylistFile
    {
        /** Whether a load or save under way should stop */
        enum FileCancelMode { NONE, CANCEL }

        private static final int CHUNK = 8192;

        volatile FileCancelMode cancelMode = FileCancelMode.NONE;
        /** Modification time of the file last loaded or saved, in epoch milliseconds */
        volatile long lastModifiedMillis;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean loading, saving, cancelled, failed;

        /** For loading */
        PlaylistFile()
        {
            this(null);
        }

        /** For saving the playlist */
        PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A cancel stops the reading and sets {@link #isCancelled()}; until the
         * whole file is read, {@link #hasFailed()} stays true.
         *
         * @throws FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read or holds no JSON
         */
        void load(Context context, String fileName) throws IOException
        {
            loading = true;
            cancelled = false;
            // Set before any work, so an exception or a cancel's early return leaves hasFailed
            // true.
            failed = true;
            json = null;
            try
            {
                File file = context.getFileStreamPath(fileName);
                if (!file.isFile())
                    throw new FileNotFoundException(file.getPath());
                // Taken before reading. A write during the read leaves the older time.
                lastModifiedMillis = file.lastModified();
                StringBuilder text = new StringBuilder();
                try (InputStream stream = context.openFileInput(fileName);
                     Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8))
                {
                    char[] buffer = new char[CHUNK];
                    int n;
                    while (true)
                    {
                        // Checked before every read of up to CHUNK chars. A cancel returns without
                        // an exception, with json still null.
                        if (cancelMode == FileCancelMode.CANCEL)
                        {
                            cancelled = true;
                            return;
                        }
                        if ((n = in.read(buffer)) == -1)
                            break;
                        text.append(buffer, 0, n);
                    }
                }
                try
                {
                    json = new JSONObject(text.toString());
                }
                catch (JSONException e)
                {
                    throw new IOException("Not a stored playlist: " + fileName, e);
                }
                failed = false;
            }
            finally
            {
                loading = false;
            }
        }

        /**
         * @return the playlist read by {@link #load}
         * @throws IOException if nothing was loaded or the content does not describe a playlist
         */
        Playlist parse(Context context) throws IOException
        {
            if (json == null)
                throw new IOException("No playlist loaded");
            try
            {
                PlaylistExpander expander = new PlaylistExpander(text(json, "id"), text(json, "title"));
                expander.folder = text(json, "folder");
                // An unknown enum name throws IllegalArgumentException, which is turned into an
                // IOException below along with JSON errors.
                expander.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
                expander.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                expander.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                expander.extra = text(json, "extra");
                expander.tag = text(json, "tag");
                expander.fileBase = text(json, "fileBase");
                expander.titleBase = text(json, "titleBase");
                expander.descBase = text(json, "descBase");
                expander.typeBase = text(json, "typeBase");
                expander.description = text(json, "description");
                expander.category = text(json, "category");
                expander.author = text(json, "author");
                expander.language = text(json, "language");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
                            text(track, "description"), AudioItem.StreamType.valueOf(track.getString("streamType")));
                    item.artist = text(track, "artist");
                    item.album = text(track, "album");
                    item.year = text(track, "year");
                    expander.items.add(item);
                }
                return expander.build();
            }
            catch (JSONException | IllegalArgumentException e)
            {
                throw new IOException("Not a stored playlist", e);
            }
        }

        private static String text(JSONObject object, String name)
        {
            // isNull is true for both JSON null and a missing key, so absent fields read back as
            // null. This matters because toJson's put with a null value leaves the key out.
            return object.isNull(name) ? null : object.optString(name);
        }

        /**
         * Writes the playlist to the file, replacing it only once it is completely written.
         *
         * @throws InterruptedIOException if cancelled; the old file is then left as it was
         * @throws IOException if the file cannot be written
         */
        void save(Context context, String fileName) throws IOException
        {
            saving = true;
            cancelled = false;
            try
            {
                if (playlist == null)
                    throw new IOException("No playlist to save");
                byte[] data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // Written to a temp file and renamed afterwards, so the real file is replaced only
                // by a complete one.
                String tempName = fileName + ".tmp";
                File temp = context.getFileStreamPath(tempName);
                try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE))
                {
                    // Written in CHUNK-byte pieces so a cancel can stop between them. For example,
                    // 20000 bytes go as 8192, 8192 and 3616.
                    for (int offset = 0; offset < data.length && !cancelled; offset += CHUNK)
                    {
                        if (cancelMode == FileCancelMode.CANCEL)
                            cancelled = true;
                        else
                            out.write(data, offset, Math.min(CHUNK, data.length - offset));
                    }
                }
                if (cancelled)
                {
                    // The partial temp file is removed; the previous file stays untouched.
                    temp.delete();
                    throw new InterruptedIOException("Saving " + fileName + " was cancelled");
                }
                File file = context.getFileStreamPath(fileName);
                if (!temp.renameTo(file))
                {
                    temp.delete();
                    throw new IOException("Cannot write " + file.getPath());
                }
                // Recorded only after a successful rename, so the time matches the file now on
                // disk.
                lastModifiedMillis = file.lastModified();
            }
            catch (JSONException e)
            {
                throw new IOException("Cannot store the playlist", e);
            }
            finally
            {
                saving = false;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONObject object = new JSONObject()
                    .put("id", playlist.id)
                    .put("folder", playlist.folder)
                    .put("title", playlist.title)
                    .put("source", playlist.source.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("extra", playlist.extra)
                    .put("tag", playlist.tag)
                    .put("fileBase", playlist.fileBase)
                    .put("titleBase", playlist.titleBase)
                    .put("descBase", playlist.descBase)
                    .put("typeBase", playlist.typeBase)
                    .put("description", playlist.description)
                    .put("category", playlist.category)
                    .put("author", playlist.author)
                    .put("language", playlist.language);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items)
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("streamType", item.streamType.name()));
            return object.put("tracks", tracks);
        }

        /**
         * @return true when a cancel stopped the last load or save
         */
        boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * @return true when the last load did not read the whole file
         */
        boolean hasFailed()
        {
            return failed;
        }

        boolean isLoadingActive()
        {
            return loading;
        }

        boolean isSavingActive()
        {
            return saving;
        }
    }
}

package com.mivorio.dev695461.app856365;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import com.mivorio.dev695461.app856365.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of a screen, in their listed order, with a cursor (the current index, -1 = none) and
 * a shuffle order that is followed while shuffleMode is SHUFFLE. Screens build it with
 * PlaylistExpander; the playlist managers expand, save (PlaylistLoader) and load it.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode
    {
        AUTOMATIC
    }

    public enum AdvanceReason
    {
        MANUAL
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String artist;
    public String artwork;
    /** The asset folder: an ASSET item is opened as folder + "/" + url. Null or "" = none. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** The shuffle order: order[position] is an item index. Always a full permutation. */
    private final int[] order;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items)
    {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
        {
            order[i] = i;
        }
        // Shuffled from the start, so a list switched to SHUFFLE later has an order to follow.
        shuffle();
    }

    /** Whether the screen's arrays hold a FEED entry with a URL, which only the manager's EXPAND can fill. */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (TrackType.valueOf(types[i]) == TrackType.FEED && files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /** The screens call this before comparing playlists. A Playlist keeps itself consistent, so there is nothing to check. */
    public static void checkState()
    {
    }

    public int size()
    {
        return items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index outside the list clears the cursor (-1). */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (url != null && url.equals(items.get(i).url))
            {
                return i;
            }
        }
        return -1;
    }

    /** To the previous track in play order; before the first only ALL_TRACKS wraps, to the last. */
    public void previous()
    {
        move(-1);
    }

    /**
     * To the next track in play order; past the last only ALL_TRACKS wraps, to the first. MANUAL,
     * the only reason, always moves on, even under ONE_TRACK. With no current track both go to the
     * first track in play order.
     */
    public void advance(AdvanceReason reason)
    {
        move(1);
    }

    private void move(int step)
    {
        int count = items.size();
        if (count == 0)
        {
            return;
        }
        if (currentIndex == -1)
        {
            currentIndex = indexAt(0);
            return;
        }
        int position = positionOf(currentIndex) + step;
        if (position < 0 || position >= count)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return;
            }
            position = (position + count) % count;
        }
        currentIndex = indexAt(position);
    }

    /** The item index played at a position of the play order. */
    private int indexAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? positionIn(index) : index;
    }

    /** The position of an item index in the shuffle order. */
    private int positionIn(int index)
    {
        int position = 0;
        while (order[position] != index)
        {
            position++;
        }
        return position;
    }

    /** A new shuffle order. The current track, if any, comes first, so all the others are still to come. */
    public void shuffle()
    {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--)
        {
            swap(i, random.nextInt(i + 1));
        }
        if (currentIndex != -1)
        {
            swap(0, positionIn(currentIndex));
        }
    }

    private void swap(int i, int j)
    {
        int index = order[i];
        order[i] = order[j];
        order[j] = index;
    }

    /** The same playlist (the same id), whatever its contents now. */
    public boolean isSameAs(Playlist other)
    {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** The same playlist with the same tracks in the same listed order and the same current index. */
    public boolean isEqualTo(Object other)
    {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other))
        {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size() || playlist.currentIndex != currentIndex)
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!AudioItem.areSame(items.get(i), playlist.items.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    /** Both play the same tracks in the same order as things stand, so neither needs a reshuffle to match. */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.size() != size())
        {
            return false;
        }
        for (int position = 0; position < items.size(); position++)
        {
            if (!AudioItem.areSame(items.get(indexAt(position)), other.items.get(other.indexAt(position))))
            {
                return false;
            }
        }
        return true;
    }

    private JSONObject toJson(long timestamp) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
        {
            array.put(new JSONObject()
                    .put("type", item.type.name())
                    .put("url", item.url)
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("artist", item.artist)
                    .put("album", item.album)
                    .put("year", item.year));
        }
        return new JSONObject()
                .put("timestamp", timestamp)
                .put("id", id)
                .put("title", title)
                .put("description", description)
                .put("author", author)
                .put("artist", artist)
                .put("artwork", artwork)
                .put("folder", folder)
                .put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name())
                .put("playerState", playerState.name())
                .put("currentIndex", currentIndex)
                .put("items", array);
    }

    /** Throws IllegalArgumentException for an unknown enum name. */
    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.type = TrackType.valueOf(object.getString("type"));
            item.url = object.optString("url", null);
            item.title = object.optString("title", null);
            item.description = object.optString("description", null);
            item.artist = object.optString("artist", null);
            item.album = object.optString("album", null);
            item.year = object.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(items);
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.artist = json.optString("artist", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.folder = json.optString("folder", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        playlist.shuffle();
        return playlist;
    }

    /**
     * Builds a Playlist. A screen uses it with a Context: it sets path (the asset folder, which is
     * also the storage key), the modes and id, then either addTracks(...) for a list without feeds,
     * or build() alone for the seed it hands to its manager. The manager makes one with the seed's
     * id and title and expand(...)s it from the same four arrays on its worker thread.
     */
    public static class PlaylistExpander
    {
        /**
         * The list each screen built last, by id. The manager's expander takes the folder and modes
         * of the seed from here, as it gets only the seed's id and title.
         */
        private static final Map<String, Playlist> builtByScreens =
                Collections.synchronizedMap(new HashMap<String, Playlist>());

        private enum Stage
        {
            PENDING, RUNNING, DONE
        }

        public String path;
        public String id;
        /** AUTOMATIC is the only mode: feeds expand when the manager is asked to. */
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String artist;
        public String artwork;

        private final String title;
        private final boolean forScreen;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        /** A screen's builder. The context is not kept; addTracks takes its own. */
        public PlaylistExpander(Context context)
        {
            title = null;
            forScreen = true;
        }

        /** The manager's expander for the seed with this id and title. */
        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
            forScreen = false;
            Playlist seed = id != null ? builtByScreens.get(id) : null;
            if (seed != null)
            {
                path = seed.folder;
                shuffleMode = seed.shuffleMode;
                repeatMode = seed.repeatMode;
            }
        }

        /** Adds one track per entry of the four parallel arrays, as they stand (a FEED entry stays one item). */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] trackTypes = res.getStringArray(trackTypesRes);
            for (int i = 0; i < files.length; i++)
            {
                items.add(newItem(TrackType.valueOf(trackTypes[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, each FEED entry replaced by the episodes of
         * its RSS feed. Blocks on the network: for the manager's worker thread. If a feed cannot
         * be read, build() returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            stage = Stage.RUNNING;
            try
            {
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    TrackType type = TrackType.valueOf(trackTypes[i]);
                    if (type == TrackType.FEED)
                    {
                        items.addAll(readFeed(files[i]));
                    }
                    else
                    {
                        items.add(newItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                Log.w("Playlist", "Feed not expanded", e);
                failed = true;
            }
            finally
            {
                stage = Stage.DONE;
            }
            return this;
        }

        private static AudioItem newItem(TrackType type, String url, String title, String description)
        {
            AudioItem item = new AudioItem();
            item.type = type;
            item.url = url;
            item.title = title;
            item.description = description;
            return item;
        }

        /** The episodes of an RSS 2.0 feed: one FILE item per item with an enclosure. */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException
        {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            connection = http;
            try
            {
                http.setConnectTimeout(30000);
                http.setReadTimeout(60000);
                if (cancelled)
                {
                    throw new InterruptedIOException("Cancelled");
                }
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                InputStream in = http.getInputStream();
                try
                {
                    return parseFeed(in);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                connection = null;
                http.disconnect();
            }
        }

        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
            {
                // Only RSS's own elements: a namespaced one such as itunes:title is skipped.
                boolean rss = "".equals(parser.getNamespace()) && parser.getName() != null;
                if (event == XmlPullParser.START_TAG && rss)
                {
                    String name = parser.getName();
                    if ("item".equals(name))
                    {
                        episode = newItem(TrackType.FILE, null, null, null);
                    }
                    else if (episode != null && "title".equals(name))
                    {
                        episode.title = parser.nextText();
                    }
                    else if (episode != null && "description".equals(name))
                    {
                        episode.description = parser.nextText();
                    }
                    else if (episode != null && "enclosure".equals(name))
                    {
                        episode.url = parser.getAttributeValue(null, "url");
                    }
                }
                else if (event == XmlPullParser.END_TAG && rss && "item".equals(parser.getName()))
                {
                    if (episode != null && episode.url != null)
                    {
                        episodes.add(episode);
                    }
                    episode = null;
                }
            }
            return episodes;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build()
        {
            if (cancelled || failed)
            {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.folder = path;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (forScreen && id != null)
            {
                builtByScreens.put(id, playlist);
            }
            return playlist;
        }

        /** From the main thread: stops expand(), also during a feed download. */
        public void cancel()
        {
            cancelled = true;
            HttpURLConnection http = connection;
            if (http != null)
            {
                http.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return stage == Stage.PENDING;
        }

        public boolean isRunning()
        {
            return stage == Stage.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder. The file keeps the time it was
     * saved (timestamp), which the managers compare with their max age.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED from the main thread to stop open, read or save. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Epoch ms at which the opened file was saved. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        /** A reader: open(), then read(). */
        public PlaylistLoader()
        {
            this(null);
        }

        /** A writer of this playlist: save(). */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp. FileNotFoundException when there is no such file. */
        public void open(Context context, String filename) throws IOException
        {
            moveTo(LoaderState.RUNNING);
            try
            {
                String text = readText(new File(context.getFilesDir(), filename));
                if (isCancelled())
                {
                    return;
                }
                json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                moveTo(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e)
            {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist of the opened file; null when cancelled. */
        public Playlist read(Context context) throws IOException
        {
            if (isCancelled())
            {
                return null;
            }
            try
            {
                if (json == null)
                {
                    throw new IOException("No playlist file opened");
                }
                Playlist result = fromJson(json);
                moveTo(LoaderState.DONE);
                return result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                moveTo(LoaderState.FAILED);
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist with the time now. A cancelled save throws and leaves the old file. */
        public void save(Context context, String filename) throws IOException
        {
            moveTo(LoaderState.RUNNING);
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(file.getPath() + ".tmp");
            try
            {
                byte[] data = playlist.toJson(System.currentTimeMillis()).toString().getBytes("UTF-8");
                OutputStream out = new FileOutputStream(temp);
                try
                {
                    out.write(data);
                }
                finally
                {
                    out.close();
                }
                if (isCancelled())
                {
                    throw new InterruptedIOException("Cancelled");
                }
                if (!temp.renameTo(file))
                {
                    throw new IOException("Cannot replace " + file);
                }
                moveTo(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                moveTo(LoaderState.FAILED);
                throw new IOException("Cannot write " + file, e);
            }
            catch (IOException e)
            {
                temp.delete();
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        private String readText(File file) throws IOException
        {
            InputStream in = new FileInputStream(file);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer))
                {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
            finally
            {
                in.close();
            }
        }

        /** A cancel from the main thread is never overwritten. */
        private void moveTo(LoaderState next)
        {
            if (state != LoaderState.CANCELLED)
            {
                state = next;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }
}

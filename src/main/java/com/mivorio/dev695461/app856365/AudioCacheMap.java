package com.mivorio.dev695461.app856365;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by key (source URI). The helper services read and write it
 * on their worker threads while the main thread changes it, hence the concurrent map. Setters
 * create the item of an unknown key.
 */
public class AudioCacheMap
{
    public interface FileDeleteCallback
    {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap empty = new AudioCacheMap(null);

    public FileDeleteCallback deleteCallback;
    public CacheController.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /**
     * The items of other replace this map's items with the same key.
     */
    public void merge(AudioCacheMap other)
    {
        items.putAll(other.items);
    }

    public boolean contains(String key)
    {
        return find(key) != null;
    }

    public boolean isCached(String key)
    {
        CacheItem item = find(key);
        return item != null && item.downloaded;
    }

    public CacheItem getItem(String key)
    {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    /**
     * Only a change of state is reported to statusListener.
     */
    public void setStatus(String key, CacheItem.CacheState status)
    {
        CacheItem item = obtain(key);
        if (item.state != status)
        {
            item.state = status;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        obtain(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    public String getPath(String key)
    {
        return getItem(key).path;
    }

    public void setPath(String key, String path)
    {
        obtain(key).path = path;
    }

    /**
     * The same key always gets the same file in getDirectory().
     */
    public String createPath(String key)
    {
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes()).toString()).getPath();
    }

    public String getDirectory()
    {
        return new File(MivorioApplication.getContext().getCacheDir(), "audio").getPath();
    }

    /**
     * Writes the items to the named file in the app's files folder, replacing it.
     */
    void save(Context context, String filename) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try
        {
            for (CacheItem item : items.values())
            {
                out.writeBoolean(true);
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
            }
            out.writeBoolean(false);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Reads a map written by save(). A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
            while (in.readBoolean())
            {
                CacheItem item = map.obtain(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            }
        }
        finally
        {
            in.close();
        }
        return map;
    }

    private CacheItem find(String key)
    {
        return key != null ? items.get(key) : null;
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }
}

/*
 * Runs each request on the IntentService worker thread, one intent at a time. The item, its asset
 * folder and the sound type come from extras under PREFIX. onHandleIntent opens the source stream,
 * save writes it out and registers it with MediaStore, and the returned row is made the default.
 * The outcome is reported only through the local broadcast, so a caller must listen for both
 * actions.
 */
package com.mivorio.dev695461.app856365;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of the
 * playlist folder, or a remote file) into the shared folder of that type, adds it to MediaStore
 * and sets it with RingtoneManager. Broadcasts RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Shared by the extra keys and the two broadcast actions, so senders and receivers must use
     * the same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev695461.app856365.SetRingtoneService.";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing extra leaves item null; the exception that follows is caught below, which is
        // why the log line checks item for null.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as success and is replaced by ERROR on any exception, so exactly one action is
        // broadcast.
        String action = PREFIX + "RINGTONE_SET";
        try
        {
            InputStream in;
            // An empty folder opens the asset by its url alone; folder "tracks" with url "a.mp3"
            // opens "tracks/a.mp3".
            if (item.isAsset())
            {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
            }
            else
            {
                in = HttpHelper.openConnection(item.url, null, null, 30 * 1000, 60 * 1000).getInputStream();
            }
            Uri uri;
            try
            {
                uri = save(in, Uri.parse(item.url).getLastPathSegment(), item.title, type);
            }
            finally
            {
                // save closes only its output stream, so the input is closed here, even when save
                // throws.
                in.close();
            }
            // Reached only after the track is saved and has a MediaStore row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Unable to set " + (item != null ? item.url : null) + " as sound type " + type, e);
            action = PREFIX + "ERROR";
        }
        // Sent with the default category after success and failure alike.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the track under its file name into the shared folder of the sound type and returns
     * its MediaStore row, flagged for that type. From Android 10 on, MediaStore creates the file
     * and hands out a stream to it; before, the file is written directly and its path replaces
     * any row MediaStore already has for it.
     */
    private Uri save(InputStream in, String name, String title, int type) throws IOException
    {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String directory = getDirectoryForType(type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        // Each of the three known types sets exactly one flag; any other type sets none but is
        // still saved in the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // Keeps the new file hidden from other apps until the copy below finishes and the flag
            // is cleared.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = insert(resolver, table, values);
            copy(in, resolver.openOutputStream(uri));
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
        }
        else
        {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // Creates the folder only when it is missing; a failure becomes an IOException and so
            // an ERROR broadcast.
            if (!dir.isDirectory() && !dir.mkdirs())
            {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            // Removes any row already held for this path, so overwriting the same file name does
            // not leave a second row.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = insert(resolver, table, values);
        }
        return uri;
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException
    {
        // A null result means the provider refused the row; throwing turns it into the ERROR
        // broadcast instead of passing a null uri on.
        Uri uri = resolver.insert(table, values);
        if (uri == null)
        {
            throw new IOException("MediaStore refused " + values);
        }
        return uri;
    }

    /**
     * Closes the output stream, not the input stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // 64 KiB per read; the loop ends when read returns -1 at the end of the stream.
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Unknown types fall back to the ringtones folder, as a missing type extra falls back to
     * TYPE_RINGTONE.
     */
    private static String getDirectoryForType(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}

/*
 * Checks the ringtone path under Robolectric. A service intent naming a bundled track, its folder
 * and the ringtone type is run once. A local receiver catches the broadcasts the service sends
 * back, and the default ringtone it leaves behind is then read from the media store. The test
 * passes only if exactly one success broadcast arrives and the stored row is a finished ringtone
 * whose file holds the asset's bytes.
 */
package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.google.common.io.ByteStreams;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService started with the intent the screens send for a bundled track.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every extra and broadcast action is this prefix plus a short name, so it has to match the
     * keys the service uses.
     */
    private static final String PREFIX = "com.mivorio.dev695461.app856365.SetRingtoneService.";
    /**
     * The service looks the track up in this asset folder, and the expected bytes are read from
     * the same folder.
     */
    private static final String FOLDER = "Audio427057/playlist_856365_695461_427057";

    @Test
    public void assetTrackBecomesTheDefaultRingtone() throws IOException
    {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<>();
        // The filter also listens for the error action, so a failure shows up as that action in
        // the list rather than as an empty list.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter must hold every category an intent names, so adding this one lets broadcasts
        // tagged with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                actions.add(intent.getAction());
            }
        }, filter);
        AudioItem item = new AudioItem();
        item.type = AudioItem.TrackType.ASSET;
        item.url = "morning.mp3";
        item.title = "Morning";
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // This runs the service's start once with start id 1. Local broadcasts are delivered
        // through the main looper, which the next line drains before the list is checked.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(PREFIX + "RINGTONE_SET"), actions);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Cursor row = app.getContentResolver().query(ringtone, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING,
                MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        assertTrue(row.moveToFirst());
        // The row must sit under Ringtones/, be no longer pending and be flagged as a ringtone.
        assertEquals("Ringtones/", row.getString(1));
        assertEquals(0, row.getInt(2));
        assertEquals(1, row.getInt(3));
        InputStream asset = app.getAssets().open(FOLDER + "/morning.mp3");
        // DATA holds a filesystem path, so the copied file is read directly and compared byte for
        // byte with the asset.
        assertArrayEquals(ByteStreams.toByteArray(asset), Files.readAllBytes(Paths.get(row.getString(0))));
        asset.close();
        row.close();
    }
}

/*
 * Tests AudioService's playback states on Robolectric's ShadowMediaPlayer, which plays no sound
 * but reports prepare, position and completion from registered media info. Each of the five
 * sources in setUp lasts 3000 ms. setUp also records the service's local broadcasts as short
 * strings, binds the service and builds the Audio427057 playlist from resources. Tests drive the
 * service through playTrack and send, then advance the paused main looper with idle, which moves
 * playback time forward and delivers queued broadcasts. take returns and clears what has arrived,
 * so each assertion sees only the broadcasts since the previous take.
 */
package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService bound and started with the intents the screens send, playing screen 057's playlist (two assets,
 * a remote file, a live stream, a feed) on ShadowMediaPlayer; its local broadcasts are recorded as
 * "STATE Preparing", "TEXT title", "TRACK", "POSITION ms", "ERROR message".
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String PKG = "com.mivorio.dev695461.app856365.";
    /**
     * The asset folder that both the descriptor lookups in setUp and the playlist builder's path
     * use.
     */
    private static final String FOLDER = "Audio427057/playlist_856365_695461_427057";
    /**
     * URL of the remote track; some tests register failures on it to force the error path or the
     * cache path.
     */
    private static final String REMOTE = "http://localhost:18765/audio/remote.mp3";
    /**
     * Length in ms of every registered source; idling this long runs a playing track to its end.
     */
    private static final int DURATION = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException
    {
        // Asset descriptors are told apart by their offset in the packed assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset's start offset is read so the media info is keyed by the same "asset@offset"
        // string the transform above yields when the service opens that asset.
        for (String name : new String[] {"morning.mp3", "evening.mp3"})
        {
            AssetFileDescriptor descriptor = app.getAssets().openFd(FOLDER + "/" + name);
            addMedia("asset@" + descriptor.getStartOffset());
            descriptor.close();
        }
        // The remote file, live stream and feed are keyed by their URL strings.
        addMedia(REMOTE);
        addMedia("http://localhost:18765/live");
        addMedia("http://localhost:18765/feed.xml");

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
        {
            filter.addAction(PKG + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Strips the shared prefix, e.g. PKG + "broadcast.STATE_CHANGED" becomes
                // STATE_CHANGED.
                String action = intent.getAction().substring((PKG + "broadcast.").length());
                if (action.equals("STATE_CHANGED"))
                {
                    // Every state broadcast must carry player type 0, as the bind asked; the
                    // default of -1 makes a missing extra fail.
                    assertEquals(0, intent.getIntExtra(PKG + "extra.PLAYER_TYPE", -1));
                    broadcasts.add("STATE " + intent.getStringExtra(PKG + "extra.STATE"));
                }
                else if (action.equals("POSITION_CHANGED"))
                {
                    broadcasts.add("POSITION " + intent.getIntExtra(PKG + "extra.SEEK_POSITION", -1));
                }
                else if (action.equals("NOW_PLAYING_TEXT_CHANGED"))
                {
                    broadcasts.add("TEXT " + intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT"));
                }
                else
                {
                    // TRACK_CHANGED carries nothing that is checked, so it is logged as a bare
                    // TRACK.
                    broadcasts.add(action.equals("ERROR") ? "ERROR " + intent.getStringExtra(PKG + "extra.ERROR_MESSAGE") : "TRACK");
                }
            }
        }, filter);

        // The screen's bind, and the playlist it builds from its resources.
        Intent bind = new Intent(PKG + "audio.action.START", null, app, AudioService.class).putExtra(PKG + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder's serviceRef must lead back to the instance Robolectric created, which the
        // next line checks.
        service = ((ServiceBinder<AudioService>) created.onBind(bind)).serviceRef.get();
        assertSame(created, service);
        // Builds the playlist the way the screen does, from four parallel resource arrays under
        // FOLDER.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = FOLDER;
        builder.id = PKG + "Audio427057";
        playlist = builder.addTracks(app, R.array.Audio427057_track_files, R.array.Audio427057_track_titles,
                R.array.Audio427057_track_descriptions, R.array.Audio427057_track_types).build();
    }

    @After
    public void tearDown()
    {
        // Clears the map that aDownloadedFileIsPlayedFromTheCache registers under audio_cache.dat,
        // so it cannot reach later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private static void addMedia(String source)
    {
        // The 0 is the preparation delay, so prepare completes as soon as the looper is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(DURATION, 0));
    }

    /** The screen's playTrack: hand over the playlist, then PLAY with the row. */
    private void playTrack(int index)
    {
        service.setPlaylist(playlist);
        // startPosition 0 and autoplay off are the values the screen sets before it sends PLAY.
        service.startPosition = 0;
        service.setAutoPlay(false);
        send(new Intent(service.getPlayAction()).putExtra(PKG + "extra.TRACK_INDEX", index));
    }

    private void send(Intent intent)
    {
        // Every call uses start id 1; idle(0) runs only work that is already due, without moving
        // the clock.
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(int ms)
    {
        // idleFor moves the main looper's clock forward, so the player's position advances by ms
        // and completion fires once DURATION has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts so far, then forgets them. */
    private List<String> take()
    {
        // Copied before clearing, so the returned list is not emptied.
        List<String> taken = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return taken;
    }

    @Test
    public void playOfATrackPreparesItsAssetThenPlaysIt()
    {
        assertTrue(service.isStopped());
        assertEquals(PKG + "audio.action.PLAY", service.getPlayAction());
        playTrack(1);
        // Prepare finishes on the idle inside send, so Preparing and Playing both arrive, after
        // the track change and title.
        assertEquals(Arrays.asList("TRACK", "TEXT Evening Silence", "STATE Preparing", "STATE Playing"), take());
        assertEquals("Evening Silence", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(DURATION, service.getDuration());
        idle(1000);
        // 1000 ms of looper time becomes 1000 ms of playback.
        assertEquals(1000, service.getPosition());
    }

    @Test
    public void pauseHoldsThePositionAndPlayOfTheSameTrackResumes()
    {
        // Index -1 ends up playing Morning Silence, row 0, as the title check shows.
        playTrack(-1);
        assertEquals("Morning Silence", service.getNowPlayingText());
        idle(1000);
        take();
        send(new Intent(service.getPauseAction()));
        idle(1000);
        assertTrue(service.isPaused());
        // While paused, the position stays at 1000 after a further 1000 ms.
        assertEquals(1000, service.getPosition());
        playTrack(0);
        // Playing the row that is already loaded resumes it: there is no TRACK or Preparing, only
        // Paused then Playing.
        assertEquals(Arrays.asList("STATE Paused", "STATE Playing"), take());
        idle(500);
        // Resumed from 1000, so 500 ms more gives 1500.
        assertEquals(1500, service.getPosition());
        service.seekTo(200);
        idle(0);
        // seekTo sends only a POSITION broadcast, with no state change.
        assertEquals(Arrays.asList("POSITION 200"), take());
        assertEquals(200, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist()
    {
        playTrack(0);
        take();
        send(new Intent(service.getNextAction()));
        assertEquals(Arrays.asList("TRACK", "TEXT Evening Silence", "STATE Preparing", "STATE Playing"), take());
        assertEquals(1, playlist.getCurrentIndex());
        send(new Intent(service.getPreviousAction()));
        assertEquals("Morning Silence", service.getNowPlayingText());
        assertEquals(0, playlist.getCurrentIndex());
        send(new Intent(service.getStopAction()));
        assertTrue(service.isStopped() && !service.hasTrack());
        // With no track, the position reads -1 and the text is empty.
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void endOfATrackRepeatsItUnderOneTrack()
    {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playTrack(1);
        take();
        // Idling one DURATION ends the track; under ONE_TRACK index 1 is loaded again, with the
        // full track-change and prepare sequence.
        idle(DURATION);
        assertEquals(Arrays.asList("TRACK", "TEXT Evening Silence", "STATE Preparing", "STATE Playing"), take());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void endOfTheLastTrackWrapsUnderAllTracks()
    {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 4 is the last of the five items; at its end ALL_TRACKS wraps to index 0.
        playTrack(4);
        idle(DURATION);
        assertEquals("Morning Silence", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfATrackMovesOnAndStopsAfterTheLastUnderOff()
    {
        // Index 3 runs to its end and index 4, Silence Podcast, follows; after that one ends only
        // Stopped is sent and the index stays at 4.
        playTrack(3);
        idle(DURATION);
        assertEquals("Silence Podcast", service.getNowPlayingText());
        take();
        idle(DURATION);
        assertEquals(Arrays.asList("STATE Stopped"), take());
        assertTrue(service.isStopped());
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheShuffledOrderFromTheChosenOne()
    {
        // The index is set before shuffling and the same index is then played, so item 2 comes
        // first in the order played.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playTrack(2);
        List<AudioItem> played = new ArrayList<>();
        while (service.isPlaying())
        {
            played.add(service.getCurrentItem());
            idle(DURATION);
        }
        // Five entries, with each of the five items among them, means every item was played
        // exactly once.
        assertEquals(5, played.size());
        assertSame(playlist.getItem(2), played.get(0));
        for (int i = 0; i < 5; i++)
        {
            assertTrue(played.contains(playlist.getItem(i)));
        }
    }

    @Test
    public void aSourceThatFailsStopsAndBroadcastsTheError()
    {
        // The remote source now throws when it is set, so playback stops without reaching
        // Preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        playTrack(2);
        assertEquals(Arrays.asList("TRACK", "TEXT Remote Silence", "STATE Stopped", "ERROR Unable to play Remote Silence"), take());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayOfAPlaylistTheServiceLacksLoadsItThroughItsManagerThenPlays() throws IOException
    {
        // Saves the playlist under the file name that the manager's load intent names.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio427057_playlist.json");
        // 057's download-and-play intent, which the cache service fires once the file is cached.
        Intent load = Audio427057_PlaylistManager.createLoadIntent(app, "Audio427057_playlist.json");
        // The service holds no playlist with this id, so PLAY makes it fire the load intent and
        // stay stopped.
        send(new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYER_TYPE", 0)
                .putExtra(PKG + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio427057_PlaylistManager.getActionPrefix())
                .putExtra(PKG + "extra.TITLE", "Evening Silence")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        assertTrue(service.isStopped());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Robolectric.buildIntentService(Audio427057_PlaylistManager.class, started).create().startCommand(0, 1);
        idle(0);
        // Once the manager has run and the looper is idled, the service holds the playlist with
        // the same id and plays row 1.
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Evening Silence", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedFileIsPlayedFromTheCache()
    {
        String path = app.getCacheDir() + "/audio/remote.mp3";
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(REMOTE, path);
        cache.setDownloaded(REMOTE, true);
        // Registered under audio_cache.dat, the name tearDown clears.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        // The remote URL now fails, so playback can only succeed through the cached path
        // registered next.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("offline"));
        addMedia(path);
        playTrack(2);
        assertTrue(service.isPlaying());
        // Playing the cached file does not count as streaming.
        assertFalse(service.isStreaming());
    }
}

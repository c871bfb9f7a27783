package com.mivorio.dev695461.app856365;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.util.Arrays;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs a screen as the app joins it under Robolectric: opened from the launcher, bound to a real AudioService,
 * every service it starts run in turn (playlist managers, AudioService, the cache services), tasks run at once,
 * media sources known to the shadowed MediaPlayer, and the playlists' local server up.
 */
final class ScreenDriver
{
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    final AudioService audioService = audioController.get();
    private ServiceController<AudioCacheService> cacheController;
    private int startId;
    LocalServer server;

    ScreenDriver() throws Exception
    {
        server = new LocalServer();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    void stop()
    {
        server.stop();
    }

    /** Taps the screen's entry on the launcher and opens what the tap starts. */
    <T extends Activity> ActivityController<T> open(Class<T> screen)
    {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] classes = launcher.getParentClassNamesArray();
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(Arrays.asList(classes).indexOf(screen.getName()));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        runServices();
        return controller;
    }

    /** Runs the services started so far, and those they start, with the main looper idled in between. */
    @SuppressWarnings("unchecked")
    void runServices()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
            {
                audioService.onStartCommand(intent, 0, ++startId);
            }
            else if (name.equals(AudioCacheService.class.getName()))
            {
                if (cacheController == null)
                {
                    cacheController = Robolectric.buildService(AudioCacheService.class).create();
                }
                cacheController.get().onStartCommand(intent, 0, ++startId);
            }
            else
            {
                try
                {
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent).create().startCommand(0, ++startId);
                }
                catch (ClassNotFoundException e)
                {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the playing track run for the given time, as the main looper's clock sees it. */
    void play(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}

package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest
{
    @Test
    public void timeFormatShowsMinutesAndTwoDigitSeconds()
    {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("75:03", TimeFormat.format(4503000));
    }

    @Test
    public void blinkTimerTicksOnTheUiThreadUntilStopped()
    {
        final List<Thread> ticks = new ArrayList<>();
        BlinkTimer timer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                ticks.add(Thread.currentThread());
            }
        });
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

        timer.start();
        mainLooper.idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MILLIS));
        timer.start(); // a second Paused broadcast must not add a second series of ticks
        mainLooper.idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MILLIS));
        assertEquals(4, ticks.size());
        assertSame(Looper.getMainLooper().getThread(), ticks.get(0));

        timer.stop();
        mainLooper.idleFor(Duration.ofSeconds(5));
        assertEquals(4, ticks.size());
    }

    @Test
    public void toolbarThemeGivesThePlayerBarTheToolbarsTextColours()
    {
        Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        int toolbarTheme = ThemeUtils.getAttributeResourceId(app, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);

        // the dark toolbar has white text on the light app theme, whose own text is dark
        Context toolbar = ThemeUtils.getThemedContext(app, toolbarTheme);
        assertEquals(Color.WHITE, ThemeUtils.getPrimaryColor(toolbar));
        assertNotEquals(Color.WHITE, ThemeUtils.getPrimaryColor(app));
        int secondary = ThemeUtils.getSecondaryTextColor(toolbar, Color.RED);
        assertEquals(0xffffff, secondary & 0xffffff);
        assertNotEquals(Color.WHITE, secondary);

        assertEquals(app.getResources().getColor(R.color.primary), ThemeUtils.resolveColor(app, R.attr.colorPrimary));
    }
}

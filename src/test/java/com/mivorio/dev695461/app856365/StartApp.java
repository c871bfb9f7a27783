/*
 * Launches the first screen under Robolectric and prints its title and each entry of its list. It
 * then draws the whole window into a PNG under target, so the launcher can be looked at without a
 * device.
 */
package com.mivorio.dev695461.app856365;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): opens the launcher under Robolectric, prints what it shows and saves a picture.
 * Run alone with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // visible() attaches and lays out the window, which gives the decor view the nonzero width
        // and height the bitmap below needs.
        Activity000 activity = Robolectric.buildActivity(Activity000.class).setup().visible().get();
        System.out.println("Screen: " + activity.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            System.out.println("  " + list.getAdapter().getItem(i));
        }

        View root = activity.getWindow().getDecorView();
        // The native graphics mode set on the class is what makes this drawing produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }
}

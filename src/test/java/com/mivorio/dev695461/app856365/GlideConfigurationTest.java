/*
 * Checks that the Glide instance built for the application uses the PREFER_ARGB_8888 decode
 * format, read through Glide's private getDecodeFormat by reflection.
 */
package com.mivorio.dev695461.app856365;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
    @Test
    public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}

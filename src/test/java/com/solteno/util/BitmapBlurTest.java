/*
 * Robolectric tests of BitmapBlur.blur: the scaled size of its result, null passing through, and
 * the per-channel average over the radius with edge pixels repeated.
 */
package com.solteno.util;

import android.graphics.Bitmap;

import com.solteno.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BitmapBlurTest {
    @Before
    public void setUp() {
        TestSupport.prefs();
    }

    @Test
    public void scalesToAtLeastOnePixelAndPassesNull() {
        // 20x10 at 0.25 is 5x2.5 and is expected as 5x3, so sizes are not truncated; at 0.01 at
        // least one pixel remains.
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        Bitmap blurred = BitmapBlur.blur(bitmap, 0.25f, 2);
        assertEquals(5, blurred.getWidth());
        assertEquals(3, blurred.getHeight());
        blurred = BitmapBlur.blur(bitmap, 0.01f, 2);
        assertEquals(1, blurred.getWidth() * blurred.getHeight());
        assertNull(BitmapBlur.blur(null, 0.5f, 1));
    }

    @Test
    public void averagesEachChannelOverRadiusRepeatingEdges() {
        Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000);
        bitmap.setPixel(0, 0, 0xFFC06030);
        // With radius 1 the repeated edge puts the corner 4 times into its own 3x3 window, so red
        // 192*4/9 = 85 = 0x55; it counts 2 times at (0,1) and once at (1,1).
        Bitmap blurred = BitmapBlur.blur(bitmap, 1, 1);
        assertEquals(0xFF552A15, blurred.getPixel(0, 0));
        assertEquals(0xFF2A150A, blurred.getPixel(0, 1));
        assertEquals(0xFF150A05, blurred.getPixel(1, 1));
        assertEquals(0xFF000000, blurred.getPixel(4, 0));
    }
}

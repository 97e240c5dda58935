/*
 * Tests of the main screen's header, ad card and app pager. The Wallpaper shadow makes
 * WallpaperManager return a flat 100x60 bitmap. setUp routes AsyncTask work into the background
 * list instead of running it, so the header test can see the raw wallpaper first and then run the
 * queued task by hand. The ad test fires the ad view's private listener through reflection. The
 * pager test pauses the choreographer and steps the main looper a millisecond at a time to measure
 * page turns.
 */
package com.solteno.doubletapscreenoff;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.solteno.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's header, ads card and other-apps pager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeaderAndAdsTest.Wallpaper.class)
public class HeaderAndAdsTest {
    private MainActivity activity;
    private final List<Runnable> background = new ArrayList<>();

    @Implements(WallpaperManager.class)
    public static class Wallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // A single opaque colour averages to itself under any box blur, so the blurred copy's
            // pixels can be compared exactly against it.
            Bitmap bitmap = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF336699);
            return new BitmapDrawable(bitmap);
        }
    }

    @Before
    public void setUp() {
        TestSupport.prefs();
        // Queued tasks never run on their own; a test must run them from the background list.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Bitmap header() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.profile_id)).getDrawable()).getBitmap();
    }

    @Test
    public void headerShowsWallpaperThenItsBlurredCopy() {
        // Before the queued task runs, the header holds the full 100-pixel-wide wallpaper.
        assertEquals(100, header().getWidth());
        // The first queued task is run here; idling the looper afterwards lets its result reach
        // the header as a 5x3 bitmap.
        background.get(0).run();
        ShadowLooper.idleMainLooper();
        Bitmap shown = header();
        assertEquals(5, shown.getWidth());
        assertEquals(3, shown.getHeight());
        assertEquals(0xFF336699, shown.getPixel(2, 1));
    }

    @Test
    public void adsCardShowsOnceAdLoaded() throws Exception {
        View card = activity.findViewById(R.id.cardAds);
        assertEquals(View.GONE, card.getVisibility());
        // listener is a private field of the ad view class, read by reflection; if it is renamed,
        // getDeclaredField throws NoSuchFieldException and the test fails.
        Field field = com.google.android.gms.ads.NativeExpressAdView.class.getDeclaredField("listener");
        field.setAccessible(true);
        ((AdListener) field.get(activity.findViewById(R.id.adView))).onAdLoaded();
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    @Test
    public void appPagesTurnEvery3sWrapAndOpenMarket() {
        ViewPager pager = activity.findViewById(R.id.pager_ads_app);
        int page = pager.getCurrentItem();
        ShadowChoreographer.setPaused(true);
        // Steps 1 ms at a time until the first turn, so the timed loop below starts exactly on a
        // turn.
        while (pager.getCurrentItem() == page) {
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
        for (int turn = 0; turn < 5; turn++) {
            page = pager.getCurrentItem();
            // After 2999 ms the page is unchanged, and one more millisecond turns it, so turns are
            // exactly 3000 ms apart. The modulo 5 expects five pages with the last wrapping to 0,
            // and five turns cover one full cycle.
            ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
            assertEquals(page, pager.getCurrentItem());
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            assertEquals((page + 1) % 5, pager.getCurrentItem());
        }
        // Clicks the pager's fourth child, then skips earlier started activities until the
        // ACTION_VIEW one; if none is found, market becomes null and getAction throws.
        pager.getChildAt(3).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(market.getAction())) {
            market = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("market://details?id=com.example.livewallpaper", market.getDataString());
    }
}

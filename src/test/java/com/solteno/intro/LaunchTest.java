/*
 * Checks the launch flow: the splash applies the saved language, waits a delay that depends on
 * whether the uninstall guide was shown and on the network state, then opens the right main
 * screen, or opens it at once when its interstitial callbacks fire. It also checks the main
 * screen's intro pager and finish button, and that the main screen's ad callbacks move it to the
 * main layout and show the uninstall guide only once. Time is advanced by idling the main looper.
 * The ad listeners are reached by reflection so tests can fire them directly.
 */
package com.solteno.intro;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.solteno.TestSupport;
import com.solteno.doubletapscreenoff.MainActivity;
import com.solteno.doubletapscreenoff.MainActivityMiUi;
import com.solteno.doubletapscreenoff.R;
import com.solteno.util.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen and the intro on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The splash built by launch or by the test itself; read afterwards for its locale and
     * finishing state.
     */
    private Activity splash;

    @Before
    public void setUp() {
        TestSupport.prefs();
    }

    /** The listener the activity gave its interstitial, which only a test drives. */
    private static AdListener adListener(Activity activity, Class<?> type) throws Exception {
        // getDeclaredField only sees fields declared on type itself, so callers pass the
        // activity's own class and not a superclass.
        Field ad = type.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        // The listener is read from a private field of InterstitialAd, after the activity has
        // created its ad.
        Field listener = InterstitialAd.class.getDeclaredField("listener");
        listener.setAccessible(true);
        return (AdListener) listener.get(ad.get(activity));
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Starts the splash and returns what it opens after exactly delay ms. */
    private Intent launch(long delay) {
        // Only create runs, so the delay is counted from onCreate.
        splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // Idling one millisecond short and then one more pins the delay exactly: for 666, nothing
        // has opened at 665 ms, and at 666 ms the next screen has opened and the splash is
        // finishing.
        idle(delay - 1);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idle(1);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchAppliesLanguageAndOpensMainAfter666ms() {
        // A saved language of vi must become the splash's locale and carry over into the main
        // screen's resources.
        TestSupport.prefs().edit().putString("changeLanguage", "vi").commit();
        Intent main = launch(666);
        assertEquals("vi", splash.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // On a first launch the intro stays, so the extra that hides it is absent.
        assertFalse(main.hasExtra("hideLayoutIntro"));
        Activity next = Robolectric.buildActivity(MainActivity.class, main).create().get();
        // A context built with a vi configuration gives the expected translation of the platform
        // cancel string.
        Configuration vi = new Configuration();
        vi.setLocale(new Locale("vi"));
        assertEquals(TestSupport.app().createConfigurationContext(vi).getString(android.R.string.cancel),
                next.getString(android.R.string.cancel));
    }

    @Test
    public void splashLeftBeforeItsDelayOpensNothing() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Finishing and destroying the splash before its 666 ms delay must cancel the pending
        // start.
        controller.get().finish();
        controller.pause().stop().destroy();
        idle(666);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void laterLaunchWaits5sOnlineAndOpensMiuiScreenWithoutIntro() {
        // Once the guide has been shown and a network is present, the splash waits 5000 ms and,
        // with this manufacturer, opens the MiUi screen with the intro hidden.
        TestSupport.prefs("showedUninstallGuide", true);
        ShadowBuild.setManufacturer("Xiaomi");
        Intent main = launch(5000);
        assertEquals(MainActivityMiUi.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("hideLayoutIntro", false));
        // With no active network the same later launch falls back to the 666 ms delay, which
        // launch checks.
        shadowOf((ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        launch(666);
    }

    @Test
    public void splashAdCallbacksMoveOnAtOnceAndOnlyOnce() throws Exception {
        TestSupport.prefs("showedUninstallGuide", true);
        splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // A loaded ad moves on at once, and idling past the 5000 ms delay afterwards must start
        // nothing more.
        adListener(splash, SplashActivity.class).onAdLoaded();
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        idle(5000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // A closed ad also moves on at once, to MainActivity because no manufacturer is set here,
        // and clears needShowAds.
        adListener(splash, SplashActivity.class).onAdClosed();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppPrefs.needShowAds);
    }

    @Test
    public void introPagesBlendAndFinishShowsMainAndGuide() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager_introduction);
        // Five intro pages, indices 0 to 4.
        assertEquals(5, pager.getChildCount());
        // Scrolling to 3.5 page widths sits halfway between pages 3 and 4, so the background must
        // be color4 and color5 blended at 0.5.
        pager.scrollTo(pager.getWidth() * 7 / 2, 0);
        assertEquals(new ArgbEvaluator().evaluate(0.5f, activity.getColor(R.color.color4), activity.getColor(R.color.color5)),
                ((ColorDrawable) pager.getBackground()).getColor());
        View finish = activity.findViewById(R.id.btn_finish);
        assertEquals(View.GONE, finish.getVisibility());
        // The finish button stays hidden until the last page, index 4.
        pager.setCurrentItem(4);
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutIntro).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMain).getVisibility());
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guide.isShowing());
        assertEquals(activity.getString(R.string.uninstall_guide_title), shadowOf(guide).getTitle());
        assertTrue(AppPrefs.getBoolean(activity, "showedUninstallGuide"));
    }

    @Test
    public void adCallbacksLeaveIntroAndShowGuideOnce() throws Exception {
        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An opened ad leaves the intro after 500 ms: the intro is still visible at 499 ms, and at
        // 500 ms the main layout and the guide dialog are showing.
        adListener(first, MainActivity.class).onAdOpened();
        idle(499);
        assertEquals(View.VISIBLE, first.findViewById(R.id.layoutIntro).getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, first.findViewById(R.id.layoutMain).getVisibility());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Resetting forgets the first guide, so the null check below sees only dialogs from the
        // second activity.
        ShadowAlertDialog.reset();
        Activity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A closed ad shows the main layout at once, and no guide appears because the first
        // activity has already shown it.
        adListener(second, MainActivity.class).onAdClosed();
        assertEquals(View.VISIBLE, second.findViewById(R.id.layoutMain).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

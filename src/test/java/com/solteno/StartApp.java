/*
 * Smoke test that walks the launch path. It optionally sets the device manufacturer from a system
 * property, launches SplashActivity with a launcher intent and renders it. It then advances the
 * main looper past the splash delay, launches whatever activity the splash started using that same
 * intent, and renders that too. show draws each activity's decor view into a bitmap and writes it
 * as a PNG named after the activity under target, which must already exist for FileOutputStream to
 * open the file.
 */
package com.solteno;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solteno.intro.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does: SplashActivity from MAIN/LAUNCHER, the splash delay, then
 * the screen it opens. Prints each screen and saves it as target/screen-*.png.
 * Run: mvn -B test -Dtest=StartApp (add -Dmanufacturer=Xiaomi for the MIUI screen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A missing or empty property leaves the shadow's default manufacturer in place.
        String manufacturer = System.getProperty("manufacturer");
        if (manufacturer != null && !manufacturer.isEmpty()) {
            ShadowBuild.setManufacturer(manufacturer);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        show(screen);
        // Six seconds of fake time must cover the splash delay; if nothing has been started by
        // then, next is null and the component lookup throws.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(screen).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        screen = Robolectric.buildActivity(nextClass, next).setup().get();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        show(screen);
    }

    private static void show(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Before layout the decor is 0x0, so a 480x800 fallback keeps createBitmap from getting a
        // zero size.
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String file = "target/screen-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen shown: " + activity.getClass().getName() + " -> " + file);
    }
}

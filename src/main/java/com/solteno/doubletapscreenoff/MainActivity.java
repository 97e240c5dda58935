/*
 * Runs the app's single screen: an intro pager that gives way to a settings view with an enable
 * switch, two setting cards, an uninstall button and a blurred wallpaper header. onCreate finds
 * the views, starts loading an interstitial ad, asks for device admin and overlay rights, and
 * restores the switch from the "switchEnable" preference. onPostCreate then attaches the switch,
 * uninstall and wallpaper handlers. saveSwitchState keeps the switch and that preference in step,
 * and the paths that turn the feature on call startAccessibilityService, which either prompts for
 * accessibility access or starts DoubleTapAccessibilityService. The intro is hidden by the finish
 * button, by the ad's open or close callbacks, or by a "hideLayoutIntro" launch extra.
 */
package com.solteno.doubletapscreenoff;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solteno.util.AppPrefs;
import com.solteno.util.BitmapBlur;
import com.solteno.fragment.AdsFragment;
import com.solteno.intro.IntroPagerAdapter;
import com.solteno.receiver.TurnOffReceiver;
import com.solteno.service.DoubleTapAccessibilityService;
import com.solteno.service.MyWallpaperService;

/**
 * Acts as the intro pager's page listener, the finish button's click listener and a
 * shared-preference listener; onAdReady lets an AdsFragment reveal the ads card.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener, AdsFragment.AdsHost {

    /**
     * Application context, set in onCreate; most preference and service calls below go through it,
     * so they assume onCreate has already run.
     */
    Context context;
    /**
     * Both are read by isAdminActive; adminComponent names TurnOffReceiver as the device admin
     * that onCreate asks the user to enable.
     */
    DevicePolicyManager devicePolicyManager;
    ComponentName adminComponent;

    private RelativeLayout introLayout;
    private CoordinatorLayout mainLayout;
    private CardView adsCard, doubleTapCard, utilityCard;

    private SwitchCompat enableSwitch;
    private SharedPreferences preferences;
    private AppCompatImageView profileImage;
    private FloatingActionButton uninstallButton;
    /**
     * Built on the first call to showAccessibilityDialog and reused afterwards, so repeated
     * prompts show the same dialog instead of stacking new ones.
     */
    private AlertDialog accessibilityDialog;
    /**
     * Created on the first back press from the main layout and reused on later presses.
     */
    private AlertDialog exitDialog;
    private InterstitialAd interstitialAd;

    private ViewPager introPager;
    private ImageButton finishButton;
    private IntroPagerAdapter introAdapter;
    /**
     * Blends two ARGB colours channel by channel to give the pager background while the user
     * swipes.
     */
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    /**
     * Bound to the looper of the thread that builds the activity; onAdOpened posts message 0 with
     * a 500 ms delay so the intro is swapped out behind the open ad.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {
                    // Message 0 hides the intro layout
                    case 0: {
                        // The visibility check makes a repeated message harmless: the layouts are
                        // only swapped while the intro is still showing.
                        if (introLayout != null && introLayout.getVisibility() == View.VISIBLE) {
                            introLayout.setVisibility(View.GONE);
                            mainLayout.setVisibility(View.VISIBLE);
                        }

                        // The flag is written right after showing the guide, so a later call from
                        // the finish button or onAdClosed finds it set and skips the guide.
                        if (!AppPrefs.getBoolean(context, "showedUninstallGuide")) {
                            showUninstallGuide();
                            AppPrefs.putBoolean(context, "showedUninstallGuide", true);
                        }
                        break;
                    }
                }
            }
        }
    };
    /**
     * One colour resource per intro page, resolved through getColorCompat; onPageScrolled blends
     * colors[position] into colors[position + 1].
     */
    private int[] colors = new int[]{R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5};

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset) {
        // Blends only while both the current page and its successor have a colour. For example,
        // with five pages, position 2 at offset 0.5 gets the midpoint of color3 and color4, while
        // position 4 fails both tests and goes to the else branch.
        if(position < introAdapter.introImages.length - 1 && position < colors.length - 1) {
            introPager.setBackgroundColor((int) colorEvaluator.evaluate(positionOffset, getColorCompat(colors[position]), getColorCompat(colors[position + 1])));
        } else {
            // The last page, or any page past the end of the colour list, keeps the final colour,
            // so the lookup never indexes past the array.
            introPager.setBackgroundColor(getColorCompat(colors[colors.length - 1]));
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // Only the last page shows the finish button; positions are zero-based, so with n images
        // that is position n - 1.
        if (position + 1 == introAdapter.introImages.length) {
            // Made visible before animating so the grow-in from scale 0 and alpha 0 can be seen.
            finishButton.setVisibility(View.VISIBLE);
            finishButton.animate().alpha(1).scaleX(1).scaleY(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    finishButton.setVisibility(View.VISIBLE);
                }
            }).start();
        } else {
            // Shrinks and fades the button, then sets GONE only when the animation ends, so it
            // does not vanish before the fade finishes.
            finishButton.animate().alpha(0).scaleX(0).scaleY(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishButton.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    @Override
    public final void onAdReady() {
        if (adsCard != null) {
            adsCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blurs the wallpaper drawable off the main thread and, when done, puts the blurred version
     * into the header image. As a raw AsyncTask, its parameters and result travel as Object and
     * are cast back to Drawable.
     */
    private final class WallpaperBlurTask extends AsyncTask {
        private float blurAmount;
        private int blurRadius;
        private Resources resources;

        /**
         * Fixed blur settings handed to BitmapBlur.blur; the resources are captured here for
         * building the result drawable later.
         */
        WallpaperBlurTask() {
            blurRadius = 5;
            blurAmount = 0.05F;
            resources = getResources();
        }

        /**
         * Returns arg[0] unchanged unless it is a BitmapDrawable holding a bitmap and the blur
         * yields a bitmap. Any failure, such as a ClassCastException for a drawable that is not a
         * BitmapDrawable, is caught and also leaves the original. Needs at least one element,
         * since arg[0] is read outside the try.
         */
        private Drawable blurDrawable(Drawable... arg) {
            Drawable result = arg[0];

            if (result != null) {
                try {
                    Bitmap bitmap = ((BitmapDrawable) result).getBitmap();

                    if (bitmap != null){
                        Bitmap blurBitmap = BitmapBlur.blur(bitmap, blurAmount, blurRadius);

                        if (blurBitmap != null) {
                            result = new BitmapDrawable(resources, blurBitmap);
                        }
                    }
                } catch (Throwable ex){
                    new StringBuilder().append("doInBackground: ").append(ex.getMessage());
                }
            }
            return result;
        }
        @Override
        protected final Object doInBackground(Object[] objArr) {
            // The array handed to execute in onPostCreate is a Drawable[], so this cast holds; a
            // plain Object[] would throw ClassCastException here.
            return this.blurDrawable((Drawable[]) objArr);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the main thread; a null result means no wallpaper drawable was available,
            // and the header keeps whatever onPostCreate set.
            final Drawable drawable = (Drawable) obj;

            if(drawable != null){
                // The blurred drawable is passed as the placeholder, replacing the unblurred one
                // loaded the same way in onPostCreate.
                Glide.with(MainActivity.this).load("")
                        .placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .dontAnimate()
                        .into(profileImage);
            }
            super.onPostExecute(drawable);
        }
    }

    /**
     * All setup runs inside one catch-all, so an exception at any step silently stops the
     * remaining steps and leaves later fields null.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_main);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

            //noinspection ConstantConditions
            ((CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar)).setTitle(getString(R.string.app_name));

            context = getApplicationContext();
            // Every view lookup and service setup below sits inside this check, so all of it
            // depends on getting an application context.
            if (context != null) {
                // The ad is created before the intro views are found; its listener reads
                // introLayout only when a callback fires, so later callbacks still see the views.
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public final void onAdOpened() {
                        super.onAdOpened();

                        if (handler != null) {
                            // Delayed by 500 ms so the intro is swapped out behind the ad that has
                            // just opened; message 0 also shows the uninstall guide once.
                            handler.sendEmptyMessageDelayed(0, 500); // Hide intro slowly
                        } else {
                            hideIntroLayout();
                        }
                    }

                    @Override
                    public final void onAdClosed() {
                        super.onAdClosed();

                        // If the delayed message from onAdOpened already hid the intro, this check
                        // skips a second fade.
                        if (introLayout != null && introLayout.getVisibility() == View.VISIBLE) {
                            // Auto hide intro layout when ad close
                            hideIntroLayout();
                        }

                        if (!AppPrefs.getBoolean(context, "showedUninstallGuide")) {
                            showUninstallGuide();
                            AppPrefs.putBoolean(context, "showedUninstallGuide", true);
                        }
                        // Reload ads after be ready
                        requestAd();
                    }
                });
                // First load; showAdIfLoaded and the finish button only show the ad once isLoaded
                // reports true.
                requestAd();

                introLayout = (RelativeLayout) findViewById(R.id.layoutIntro);
                introPager = (ViewPager) findViewById(R.id.pager_introduction);
                finishButton = (ImageButton) findViewById(R.id.btn_finish);

                // The activity's onClick reacts only to btn_finish.
                finishButton.setOnClickListener(this);
                introAdapter = new IntroPagerAdapter(context);
                introPager.setAdapter(introAdapter);
                // Starts on page 0, which onPageScrolled colours from colors[0].
                introPager.setCurrentItem(0);
                introPager.addOnPageChangeListener(this);

                mainLayout = (CoordinatorLayout) findViewById(R.id.layoutMain);
                adsCard = (CardView) findViewById(R.id.cardAds);
                doubleTapCard = (CardView) findViewById(R.id.cardDoubleTapSettings);
                utilityCard = (CardView) findViewById(R.id.cardUtilitySettings);
                enableSwitch = (SwitchCompat) findViewById(R.id.switchEnable);
                uninstallButton = (FloatingActionButton) findViewById(R.id.floatingUninstallAction);
                // The same default preferences that saveSwitchState writes and isSwitchEnabled
                // reads under the key "switchEnable".
                preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);

                // Must be set before the isAdminActive check below, which reads both fields.
                adminComponent = new ComponentName(MainActivity.this, TurnOffReceiver.class);
                devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                // Asks on each creation, while admin is inactive, for device admin rights through
                // the system screen; the answer returns to onActivityResult with request code 1.
                if (!isAdminActive()) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.device_management_explanation));
                    startActivityForResult(intent, 1);
                }

                // On API 25 and above without draw-over-apps rights, opens the overlay settings
                // screen; the result returns with request code 2.
                if (needsOverlayPermission()) {
                    requestOverlayPermission();
                }

                try {
                    Intent intent = getIntent();
                    // A launch intent carrying hideLayoutIntro=true skips the intro and goes
                    // straight to the main layout, without the uninstall guide.
                    if (intent != null && intent.hasExtra("hideLayoutIntro") && intent.getBooleanExtra("hideLayoutIntro", false)) {
                        introLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable ex) {
                    new StringBuilder().append("Hide intro layout: ").append(ex.getMessage());
                }

                AppPrefs.putBoolean(context, "shutdownBySleep", false);

                // The stored state drives the switch, the cards and whether the service starts.
                // setChecked here triggers no listener, since onPostCreate attaches it later, so
                // restoring the state does not rerun the permission flow.
                boolean status = isSwitchEnabled();
                enableSwitch.setChecked(status);
                setCardsVisible(status);

                // Starts the service only when the feature is on and neither
                // DoubleTapAccessibilityService nor MyWallpaperService is among the running
                // services.
                if (status && !isServiceRunning()) {
                    startAccessibilityService();
                }
            }
        } catch (Throwable ex){
            new StringBuilder().append("onCreate: ").append(ex.getMessage());
        }
    }

    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onStart, so the listeners attached here do not react to the
        // state restored in onCreate.
        super.onPostCreate(savedInstanceState);
        profileImage = (AppCompatImageView) findViewById(R.id.profile_id);

        if (profileImage != null) {
            // The header takes one third of the full screen height; for example, a 1920-pixel-tall
            // display gives 640 pixels. If getScreenHeight fails it returns 0 and the header has
            // no height.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    getScreenHeight() / 3
            );
            profileImage.setLayoutParams(layoutParams);
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                // Shown unblurred first, then replaced when WallpaperBlurTask finishes.
                Drawable drawable = wallpaperManager.getDrawable();

                Glide.with(MainActivity.this)
                        .load("")
                        .placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .dontAnimate()
                        .into(profileImage);

                // A failure to read the wallpaper lands in the catch before Glide or the task
                // runs, leaving the header without an image.
                new WallpaperBlurTask().execute(new Drawable[]{drawable});
            } catch (Throwable ex) {
                new StringBuilder().append("onPostCreate set background: ").append(ex.getMessage());
            }
        }
        // Registered here and unregistered in onDestroy.
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }

        if (enableSwitch != null) {
            enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The cards follow the switch at once, even when the permission checks below
                    // later turn it back off.
                    setCardsVisible(isChecked);

                    if (isChecked) {
                        // When AppPrefs reports the switch as locked, turning it on stores nothing
                        // and starts no service.
                        if (!AppPrefs.isSwitchLocked()) {
                            // A level above KITKAT_WATCH means API 21 or higher, the same level as
                            // the inner LOLLIPOP test.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !hasUsageStatsPermission()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
                                        builder.setCancelable(false);
                                        builder.setTitle(R.string.conditions_required_title);
                                        builder.setMessage(R.string.conditions_required_content);
                                        // Cancel turns the feature back off: saveSwitchState
                                        // unchecks the switch, which runs this listener again with
                                        // false and stores false.
                                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                saveSwitchState(false);
                                            }
                                        });
                                        // OK only opens the usage access settings screen; onResume
                                        // later re-reads the permission and saves the switch state
                                        // from it.
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Settings.ACTION_USAGE_ACCESS_SETTINGS : Settings.ACTION_SETTINGS);
                                                startActivity(intent);
                                            }
                                        });

                                        builder.create().show();
                                    }
                                } catch (Throwable ex) {
                                    new StringBuilder().append("showDialogGetPermissionUsageHistory: ").append(ex.getMessage());
                                }
                            } else if (!needsOverlayPermission()){
                                saveSwitchState(true);
                                startAccessibilityService();
                            }

                            // Runs after either branch above: missing overlay rights open their
                            // settings screen; otherwise, with usage access, true is stored and
                            // the service is started, which repeats the save and start already
                            // done in the branch above.
                            if (needsOverlayPermission()) {
                                requestOverlayPermission();
                            } else if (hasUsageStatsPermission()) {
                                saveSwitchState(true);
                                startAccessibilityService();
                            }
                        }
                    } else {
                        // Turning off always stores false before dealing with the service.
                        saveSwitchState(false);

                        // While the accessibility service is enabled in system settings, it is
                        // sent a start intent with extraStopEverything=false rather than being
                        // stopped; otherwise it is stopped outright.
                        if (AppPrefs.isAccessibilityServiceEnabled(context)) {
                            Intent intentService = new Intent(context, DoubleTapAccessibilityService.class);
                            intentService.putExtra("extraStopEverything", false);
                            context.startService(intentService);
                        } else {
                            Intent intentService = new Intent(context, DoubleTapAccessibilityService.class);
                            context.stopService(intentService);
                        }
                    }
                    // An interstitial follows a toggle only when neither permission screen is due.
                    if (hasUsageStatsPermission() && !needsOverlayPermission()) {
                        showAdIfLoaded();
                    }
                }
            });
        }

        if (uninstallButton != null) {
            // Asks for confirmation, then hands the package to the system uninstall screen through
            // ACTION_DELETE with a package: URI.
            uninstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getString(R.string.action_uninstall))
                            .setMessage(getString(R.string.dialog_uninstall_message))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface di, int id) {
                                    Intent intent = new Intent(Intent.ACTION_DELETE);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the switch is on, and an option needing the accessibility service
        // (optimizationDoubleTap or hideNotification) is set while that service is not enabled,
        // prompts for it; otherwise an enabled switch starts the service.
        if (isSwitchEnabled() && (AppPrefs.getBoolean(context, "optimizationDoubleTap") || AppPrefs.getBoolean(context, "hideNotification")) && !AppPrefs.isAccessibilityServiceEnabled(context)) {
            showAccessibilityDialog();
        } else if (isSwitchEnabled()){
            startAccessibilityService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-derives the stored state on each resume: true only if the switch is checked and usage
        // access and overlay rights are both present. For example, coming back from settings with
        // usage access still denied stores false and unchecks the switch, which also runs the
        // listener's off branch.
        saveSwitchState(enableSwitch !=null && enableSwitch.isChecked() && hasUsageStatsPermission() && !needsOverlayPermission());

        if (isSwitchEnabled() && !isServiceRunning()) {
            startAccessibilityService();
        }
        new StringBuilder().append("Utils.needShowAds = ").append(AppPrefs.needShowAds);
        // When needShowAds is false, this resume skips the ad and sets it back to true, so only a
        // later resume can show one; the main layout must also be visible.
        if (AppPrefs.needShowAds && mainLayout.getVisibility() == View.VISIBLE) {
            showAdIfLoaded();
        } else {
            AppPrefs.needShowAds = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        // When AppPrefs reports the feature enabled, a service is started before the activity goes
        // away if none is running.
        if (AppPrefs.isEnabled(context) && !isServiceRunning()) {
            startAccessibilityService();
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the device admin screen and 2 the overlay screen; code 0, from the
        // accessibility settings screen, matches no case and does nothing.
        switch (requestCode) {
            case 1: {
                // Admin granted with the feature on: the service starts if it is not already
                // running.
                if (resultCode == RESULT_OK && isSwitchEnabled() && !isServiceRunning()) {
                    startAccessibilityService();
                }
                break;
            }
            case 2:{
                // Overlay still denied on API 23 and above unchecks the switch and stores false;
                // otherwise the feature is turned on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(MainActivity.this)) {
                    enableSwitch.setChecked(false);
                    saveSwitchState(false);
                } else {
                    saveSwitchState(true);
                    startAccessibilityService();
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back on the main layout shows an interstitial if one is ready, plus a rate-or-exit
            // dialog; from the intro, back behaves normally.
            if (mainLayout != null && mainLayout.getVisibility() == View.VISIBLE) {
                showAdIfLoaded();

                if (exitDialog == null) {
                    View view = getLayoutInflater().inflate(R.layout.exit_dialog_view, null);
                    // Tapping the custom view also opens the store page, like the Rate button, but
                    // leaves the dialog and activity open.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            final String appPackageName = getPackageName();
                            try {
                                // The market: scheme needs a store app; without one,
                                // ActivityNotFoundException falls back to the web page.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                        }
                    });
                    exitDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.rate_title)
                            .setMessage(R.string.rate_summary)
                            .setView(view)
                            .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.rate, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    final String appPackageName = getPackageName();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }

                                    // Rate closes the activity after opening the store page.
                                    finish();
                                }
                            })
                            .create();
                }
                exitDialog.show();
            } else {
                super.onBackPressed();
            }
        } catch (Throwable ex) {
            new StringBuilder().append("onBackPress: ").append(ex.getMessage());
            // Any failure building or showing the dialog falls back to the default back behaviour.
            super.onBackPressed();
        }
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_finish:
                // With an ad ready, the intro is hidden later by the ad's callbacks; without one
                // it is hidden here and the guide shown once.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else{
                    hideIntroLayout();

                    if (!AppPrefs.getBoolean(context, "showedUninstallGuide")) {
                        showUninstallGuide();
                        AppPrefs.putBoolean(context, "showedUninstallGuide", true);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);

        // If the share provider cannot be set up, for example a null provider throwing on
        // setShareIntent, the catch opens a plain-text share chooser at once, while the menu is
        // being built.
        try {
            MenuItem item = menu.findItem(R.id.action_share);
            ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

            String downloadLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
            String shareBody = getString(R.string.app_name) + ": " + downloadLink;

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            provider.setShareIntent(shareIntent);
        } catch (Throwable ex) {
            new StringBuilder().append("onCreateOptionsMenu: ").append(ex.getMessage());

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.download_app, getString(R.string.app_name)));
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
        }
        // Returning true shows the menu even when the share setup failed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The rate item opens the store page and the email item opens a mail app through
        // ACTION_SENDTO with a mailto URI; other ids return false so the framework can handle
        // them.
        switch (item.getItemId()) {
            case R.id.action_vote:
                openMarketPage();
                return true;
            case R.id.action_email:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:support@app.example"));
                startActivity(emailIntent);
                return true;
            default:
                return false;
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * Each call builds a fresh request and starts loading it into the single interstitialAd;
     * callers reload right after an ad is shown or closed.
     */
    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        if (interstitialAd != null) {
            interstitialAd.loadAd(adRequest);
        }

        new StringBuilder().append("adRequest = ").append(adRequest);
    }

    /**
     * Does nothing unless an ad has finished loading; after showing, it starts loading the next
     * one.
     */
    private void showAdIfLoaded() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            requestAd();
        }
    }

    private void showUninstallGuide() {
        // Not cancelable, so only OK closes it; failures to inflate or show are caught.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.uninstall_guide_title);

            builder.setView(getLayoutInflater().inflate(R.layout.popup_layout_help, null)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Throwable ex) {
            new StringBuilder().append("showPopupUninstallGuide: ").append(ex.getMessage());
        }
    }

    /**
     * Both setting cards show together when the feature is on and are removed from layout as GONE
     * when it is off; needs both cards found in onCreate.
     */
    private void setCardsVisible(Boolean status){
        if (status){
            doubleTapCard.setVisibility(View.VISIBLE);
            utilityCard.setVisibility(View.VISIBLE);
        } else {
            doubleTapCard.setVisibility(View.GONE);
            utilityCard.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves a colour resource id, using the theme-aware overload on API 23 and above; an
     * unknown id or other error gives dark grey instead of throwing.
     */
    private int getColorCompat(int color) {
        int result = Color.DKGRAY;
        try {
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(color, getTheme()) : getResources().getColor(color);
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Overlay rights only count from API 25 (N_MR1); below that it returns false.
     */
    private boolean needsOverlayPermission(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && !Settings.canDrawOverlays(MainActivity.this);
    }

    private void requestOverlayPermission(){
        // Only API 23 and above open the overlay settings screen; below that nothing opens and no
        // result with code 2 arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(myIntent, 2);
        }
    }

    /**
     * Uses the real size, including system bars, from API 17; before that, the usable size.
     * Returns 0 on any failure.
     */
    private int getScreenHeight() {
        Point point = new Point();
        int result = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getWindowManager().getDefaultDisplay().getRealSize(point);
            } else {
                getWindowManager().getDefaultDisplay().getSize(point);
            }
            result = point.y;
        } catch (Throwable ex){
            new StringBuilder().append("getScreenHeight: ").append(ex.getMessage());
        }
        return result;
    }

    private void openMarketPage() {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
            // NEW_TASK opens the store outside this task; if no app handles market:, the web page
            // is opened instead.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        } catch (Throwable ex) {
            new StringBuilder().append("onOptionsItemSelected: ").append(ex.getMessage());
            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(webIntent);
        }
    }

    /**
     * Single gate for turning the feature on: if an option needs the accessibility service and the
     * system has not enabled it, the user is prompted; otherwise the service is started with
     * extraStopEverything=true, the opposite of the value sent when the switch is turned off.
     */
    private void startAccessibilityService() {
        if ((AppPrefs.getBoolean(context, "optimizationDoubleTap") || AppPrefs.getBoolean(context, "hideNotification")) && !AppPrefs.isAccessibilityServiceEnabled(context)) {
            showAccessibilityDialog();
        } else {
            Intent intentService = new Intent(context, DoubleTapAccessibilityService.class);
            intentService.putExtra("extraStopEverything", true);
            context.startService(intentService);
        }
    }

    private boolean isServiceRunning() {
        // Counts either DoubleTapAccessibilityService or MyWallpaperService as running; returns
        // false while context is unset, before onCreate.
        if (context != null) {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // Looks at no more than 100 running services and matches on the full class names.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
                    if (service != null && (service.service.getClassName().equals(DoubleTapAccessibilityService.class.getName())
                            || service.service.getClassName().equals(MyWallpaperService.class.getName()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if this app can access usage stats.
     */
    private boolean hasUsageStatsPermission() {
        // Starts true, so API levels below 21, and any error such as a missing service, count as
        // granted.
        boolean granted = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context.getPackageName());

                // Only MODE_ALLOWED counts; MODE_DEFAULT or MODE_IGNORED give false.
                granted = (mode == AppOpsManager.MODE_ALLOWED);
            }
        } catch (Throwable ignored) {
        }
        return granted;
    }

    /**
     * the user click yes open accessibility service settings
     */
    private void showAccessibilityDialog() {
        // show ads
        showAdIfLoaded();

        // A builder is made on each call, but the dialog is built only the first time and reused,
        // so later calls show that first dialog with its original buttons.
        try {
            View view = getLayoutInflater().inflate(R.layout.accessibility_dialog_view, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle);
            builder.setCancelable(false);
            builder.setTitle(R.string.acc_dialog_title);
            builder.setMessage(R.string.acc_dialog_summary);
            builder.setView(view);

            // OK opens the system accessibility settings with request code 0, which
            // onActivityResult ignores.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    // Cancel turns the feature off: unchecking the switch runs the listener's off
                    // branch, and false is stored.
                    if (accessibilityDialog == null) {
                        accessibilityDialog = builder.create();
                    }
                    if (accessibilityDialog != null) {
                        accessibilityDialog.dismiss();
                    }

                    if (enableSwitch != null) {
                        enableSwitch.setChecked(false);
                        saveSwitchState(false);
                    }
                }
            });

            if (accessibilityDialog == null) {
                accessibilityDialog = builder.create();
            }
            if (accessibilityDialog != null) {
                accessibilityDialog.show();
            }
        } catch (Throwable ex) {
            // If the dialog cannot be shown, the hint appears as a toast and the settings screen
            // is opened directly.
            new StringBuilder().append("showAlertUseAccessibilityService: ").append(ex.getMessage());
            Toast.makeText(MainActivity.this, R.string.acc_dialog_summary, Toast.LENGTH_LONG).show();
            try {
                startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
            } catch (Throwable retryEx) {
                new StringBuilder().append("catch showAlertUseAccessibilityService: ").append(retryEx.getMessage());
            }
        }
    }

    /**
     * save switch's button state to preference
     */

    private void saveSwitchState(boolean value) {
        // setChecked runs first, so when the value changes the switch listener fires before the
        // preference is written. apply updates the in-memory preferences at once and writes to
        // disk in the background. If either field is null the error is caught and nothing is
        // stored.
        try {
            enableSwitch.setChecked(value);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("switchEnable", value);
            editor.apply();
        } catch (Throwable ex) {
            new StringBuilder().append(ex.getMessage());
        }
    }

    /**
     * Reads the stored state, defaulting to false when the key is missing or preferences are not
     * yet set.
     */
    private boolean isSwitchEnabled() {
        boolean result = false;
        try {
            result = preferences.getBoolean("switchEnable", false);
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Throws if called before onCreate sets devicePolicyManager.
     */
    final boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    /**
     * Needs both layouts found in onCreate; each visibility change follows the start of its fade
     * animation.
     */
    private void hideIntroLayout() {
        Animation outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        Animation inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        introLayout.startAnimation(outAnimation);
        introLayout.setVisibility(View.GONE);
        mainLayout.startAnimation(inAnimation);
        mainLayout.setVisibility(View.VISIBLE);
    }
}

/*
 * Runs the app's main screen: an intro pager that gives way to a settings layout, plus one on/off
 * switch stored under "switchEnable" in the default shared preferences. That switch decides
 * whether the settings cards are shown and whether MyWallpaperService is started or sent a
 * stop-flag intent. The service is started only while this app's own live wallpaper is current;
 * otherwise a dialog sends the user to the live wallpaper picker, and on MIUI the switch is turned
 * off at launch. onCreate fills the static prefs field and the views, onPostCreate attaches
 * listeners and the blurred wallpaper header, and later lifecycle callbacks re-check switch,
 * wallpaper and service.
 */
package com.solteno.doubletapscreenoff;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.WallpaperInfo;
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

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
import com.solteno.service.MyWallpaperService;

/**
 * Acts as its own listener for preference changes, intro page changes and the finish button, and
 * as the AdsFragment host so the ad card is revealed once an ad is ready.
 */
public class MainActivityMiUi extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ViewPager.OnPageChangeListener, View.OnClickListener, AdsFragment.AdsHost {

    private IntroPagerAdapter introAdapter;
    private AlertDialog wallpaperDialog;

    private Context context;
    private ViewPager introPager;
    private CoordinatorLayout mainLayout;
    private ImageButton finishButton;
    private CardView doubleTapCard, adsCard, utilityCard;
    private SwitchCompat enableSwitch;
    private FloatingActionButton uninstallButton;

    private AlertDialog rateDialog;
    private InterstitialAd interstitialAd;
    private AppCompatImageView profileImage;
    private RelativeLayout introLayout;

    /**
     * Blends two packed ARGB colors by a fraction, used to fade the pager background between page
     * colors while swiping.
     */
    private ArgbEvaluator colorEvaluator = new ArgbEvaluator();
    /**
     * One background color per intro page in order; pages from the fifth on keep the last color.
     */
    private int[] colors = {
            R.color.color1,
            R.color.color2,
            R.color.color3,
            R.color.color4,
            R.color.color5
    };

    /**
     * Message 0 is posted 500 ms after the interstitial opens, so the intro is replaced by the
     * main layout behind the ad without the fade animation.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Swaps only while the intro is still showing, so a late message after the user
            // already reached the main layout changes nothing.
            if (msg != null) switch (msg.what) {
                case 0 :
                    if (introLayout != null && introLayout.getVisibility() == View.VISIBLE) {
                        introLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    protected final void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset) {
        // Blends only while both a next page and a next color exist. Example: position 1 at offset
        // 0.5 gives the color halfway between colors[1] and colors[2]; on the last page, or from
        // position 4 on with five colors, the else branch holds the last color.
        if (position < (introAdapter.introImages.length - 1) && position < (colors.length - 1)) {
            introPager.setBackgroundColor(
                    (Integer) colorEvaluator.evaluate(
                            positionOffset,
                            getColorCompat(colors[position]),
                            getColorCompat(colors[position + 1])));
        } else {
            introPager.setBackgroundColor(getColorCompat(colors[colors.length - 1]));
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // The finish button grows in to full size over 300 ms only on the last intro page and
        // shrinks away on every other page.
        if ((position + 1) == introAdapter.introImages.length) {
            finishButton.setVisibility(View.VISIBLE);
            finishButton.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            finishButton.setVisibility(View.VISIBLE);
                        }
                    }).start();
        } else {
            finishButton.animate()
                    .alpha(0f)
                    .scaleX(0f)
                    .scaleY(0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public final void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // GONE is set only after the shrink finishes, so the button is seen
                            // fading out and then stops taking clicks.
                            finishButton.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }

    @Override
    public final void onAdReady() {
        // Called through AdsFragment.AdsHost when the fragment reports a ready ad.
        if (adsCard != null) adsCard.setVisibility(View.VISIBLE);
    }

    /**
     * Blurs the wallpaper drawable off the main thread, then hands the result to the header image
     * on the main thread.
     */
    private final class BlurWallpaperTask extends AsyncTask {

        private Resources resources;
        /**
         * Both values are passed unchanged to BitmapBlur.blur on every run.
         */
        private int blurRadius = 20;
        private float blurScale = 0.10f;

        BlurWallpaperTask() {
            resources = getResources();
        }

        /**
         * Returns a new BitmapDrawable holding the blurred bitmap, or the input drawable unchanged
         * when it is not a BitmapDrawable (the cast throws and is caught), has no bitmap, or the
         * blur returns null or throws. Only the first argument is used.
         */
        private Drawable blur(Drawable... args) {
            Drawable drawable = args[0];
            if (drawable != null) {
                try {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        Bitmap blurredBitmap = BitmapBlur.blur(bitmap, blurScale, blurRadius);
                        if (blurredBitmap != null) drawable = new BitmapDrawable(resources, blurredBitmap);
                    }
                } catch (Throwable ignore) {
                    new StringBuilder("doInBackground: ").append(ignore.getMessage());
                }
            }
            return drawable;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread; the array cast works because onPostCreate passes a
            // Drawable[].
            return blur((Drawable[]) params);
        }

        @Override
        protected final void onPostExecute(Object drawable) {
            // Null only when no wallpaper drawable was passed in; the header then keeps the
            // unblurred image set in onPostCreate.
            if (drawable != null) {
                Glide.with(MainActivityMiUi.this).load("")
                        .placeholder((Drawable) drawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                        .dontAnimate()
                        .into(profileImage);
            }
            super.onPostExecute(drawable);
        }
    }

    /**
     * Shows or hides the double-tap and utility cards together, kept in step with the switch by
     * every caller.
     */
    private void setCardsVisible(Boolean visible) {
        if (visible) {
            doubleTapCard.setVisibility(View.VISIBLE);
            utilityCard.setVisibility(View.VISIBLE);
        } else {
            doubleTapCard.setVisibility(View.GONE);
            utilityCard.setVisibility(View.GONE);
        }
    }

    /**
     * Writes asynchronously with apply(); a null key writes nothing, and a null prefs (before
     * onCreate assigns it) throws and is caught, so the write is dropped.
     */
    private static void setBooleanPreference(String key, boolean value) {
        try {
            new StringBuilder("setBooleanPreferences key = ").append(key).append(", value = ").append(value);
            SharedPreferences.Editor editor = prefs.edit();
            if (key != null) {
                editor.putBoolean(key, value);
                editor.apply();
            }
        } catch (Throwable ignore) {
            new StringBuilder().append(ignore.getMessage());
        }
    }

    /**
     * Uses the theme-aware color lookup from Android M on and the older one before it; any lookup
     * error yields dark gray.
     */
    private int getColorCompat(int resId) {
        int color = Color.DKGRAY;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = getResources().getColor(resId, getTheme());
            } else {
                color = getResources().getColor(resId);
            }
        } catch (Throwable ignore) {
            // ignoring
        }
        return color;
    }

    /**
     * Stores the switch state under "switchEnable"; the registered listener sees the change
     * through onSharedPreferenceChanged.
     */
    private static void saveSwitchEnabled(boolean check) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("switchEnable", check);
            editor.apply();
        } catch (Throwable ignore) {
            new StringBuilder().append(ignore.getMessage());
        }
    }

    /**
     * A missing key, a null prefs or any read error all give false.
     */
    private static boolean getBooleanPreference(String key) {
        boolean result = false;
        try {
            result = prefs.getBoolean(key, false);
            new StringBuilder("Value getBoolPreferences ").append(key).append(" = ").append(result);
        } catch (Throwable ignore) {
            result = false;
        }
        return result;
    }

    /**
     * Starts loading a fresh interstitial; called once in onCreate and again after each ad closes,
     * so a new ad is ready for the next show.
     */
    private void requestAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        if (interstitialAd != null) interstitialAd.loadAd(adRequest);

        new StringBuilder("adRequest = ").append(adRequest);
    }

    /**
     * Fades the intro out and the main layout in; visibility changes at once, the animations only
     * affect how the switch looks.
     */
    private void showMainLayout() {
        Animation hide = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        Animation show = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        introLayout.startAnimation(hide);
        introLayout.setVisibility(View.GONE);
        mainLayout.startAnimation(show);
        mainLayout.setVisibility(View.VISIBLE);
    }

    final boolean isDeviceAdminActive() {
        // True while TurnOffReceiver is an active device admin; relies on adminComponent and
        // devicePolicyManager, which onCreate sets.
        return devicePolicyManager.isAdminActive(adminComponent);
    }

    final void openRatePage() {
        // open the Play Store page of this app
        try {
            // Tries the store app's market scheme first; if no activity handles it, startActivity
            // throws and the catch opens the store's web page instead.
            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openIntent);
        } catch (Throwable ignored) {
            new StringBuilder("onOptionsItemSelected: ").append(ignored.getMessage());
            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openIntent);
        }
    }

    /**
     * Shows the uninstall help layout in a dialog that can be left only through its OK button;
     * callers set "showedUninstallGuide" right after, so it appears once.
     */
    private void showUninstallGuide() {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.uninstall_guide_title);

            LayoutInflater inflater = getLayoutInflater();
            @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.popup_layout_help, null);
            builder.setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } catch (Throwable e) {
            new StringBuilder().append(e.getMessage());
        }
    }

    /**
     * With this app's live wallpaper active it starts MyWallpaperService with extraStopEverything
     * set to true; otherwise it only asks the user to pick the wallpaper, and the service is
     * started on a later onStart, onResume or onActivityResult.
     */
    private void startWallpaperService() {
        if (!isLiveWallpaperSet()) {
            showUseWallpaperDialog();
        } else {
            Intent intent = new Intent(context, MyWallpaperService.class);
            intent.putExtra("extraStopEverything", true);
            context.startService(intent);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isWallpaperServiceRunning() {
        if (context != null) {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // Scans at most 100 running services and accepts either the bare class name or the
                // fully qualified MyWallpaperService name.
                for (ActivityManager.RunningServiceInfo service : am.getRunningServices(100)) {
                    if (service != null &&
                            (service.service.getClassName().equals("MyWallpaperService") ||
                                    service.service.getClassName().equals(MyWallpaperService.class.getName()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * False when the wallpaper is a static image (no WallpaperInfo) or a live wallpaper from
     * another package.
     */
    private boolean isLiveWallpaperSet() {
        WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(this).getWallpaperInfo();
        return wallpaperInfo != null && wallpaperInfo.getPackageName().equals(getPackageName());
    }

    /**
     * The dialog is built once and cached in wallpaperDialog, and shown only when not already on
     * screen, so repeated calls from onCreate and onStart never stack copies.
     */
    private void showUseWallpaperDialog() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setCancelable(false);
            builder.setTitle(R.string.miui_dialog_title);
            builder.setMessage(R.string.miui_dialog_content);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intentLiveWallpaper = new Intent();
                        intentLiveWallpaper.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // From Jelly Bean on the picker opens with MyWallpaperService preselected;
                        // older versions get only the general live wallpaper chooser.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            intentLiveWallpaper.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                            intentLiveWallpaper.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                    new ComponentName(context, MyWallpaperService.class));
                        } else {
                            intentLiveWallpaper.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                        }
                        startActivity(intentLiveWallpaper);
                    } catch (Throwable ignore) {
                        new StringBuilder("start intent set wallpaper: ").append(ignore.getMessage());
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    builder.create().dismiss();
                    if (enableSwitch != null) {
                        // Unchecking also fires the switch listener from onPostCreate, which saves
                        // false and hides the cards; the explicit save covers the case where that
                        // listener is not attached yet.
                        enableSwitch.setChecked(false);
                        saveSwitchEnabled(false);
                    }
                }
            });
            if (wallpaperDialog == null) {
                wallpaperDialog = builder.create();
            }
            if (wallpaperDialog != null && !wallpaperDialog.isShowing()) {
                wallpaperDialog.show();
            }
        } catch (Throwable e) {
            new StringBuilder("showAlertUseWallpaperService: ").append(e.getMessage());
        }
    }

    private static boolean isSwitchEnabled() {
        // enabled by default, false only if the preferences can't be read
        boolean result = false;
        try {
            result = prefs.getBoolean("switchEnable", true);
        } catch (Throwable ignore) {
            // ignore it
        }
        return result;
    }

    /**
     * Static, so shared by every instance; assigned in onCreate and read by the static helpers
     * above, which catch the error if it is still null.
     */
    private static SharedPreferences prefs;

    // device admin
    DevicePolicyManager devicePolicyManager;
    /**
     * Device admin component and manager, both set in onCreate; TurnOffReceiver is the admin
     * receiver.
     */
    ComponentName adminComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_main);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            collapsingToolbarLayout.setTitle(getString(R.string.app_name));

            // Application context used for services, prefs and animations; if null, setup stops
            // here and all later views stay unset.
            context = getApplicationContext();
            if (context == null) {
                return;
            }

            // The ad listener drives the intro-to-main swap: onAdOpened hides the intro behind the
            // ad, onAdClosed finishes the swap, shows the uninstall guide once and loads the next
            // ad.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(0, 500);
                    } else {
                        showMainLayout();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    if (introLayout != null && introLayout.getVisibility() == View.VISIBLE) {
                        showMainLayout();
                    }

                    // The flag is set right after the guide is shown, so later ad closes skip it
                    // until the preferences are cleared.
                    if (!getBooleanPreference("showedUninstallGuide")) {
                        showUninstallGuide();
                        setBooleanPreference("showedUninstallGuide", true);
                    }

                    // load the next ad
                    requestAd();
                }
            });
            requestAd();

            // intro layout
            introLayout = (RelativeLayout) findViewById(R.id.layoutIntro);
            introPager = (ViewPager) findViewById(R.id.pager_introduction);
            finishButton = (ImageButton) findViewById(R.id.btn_finish);
            finishButton.setOnClickListener(this);

            // Page count comes from introAdapter.introImages, which onPageScrolled, onPageSelected
            // and onResume also index.
            introAdapter = new IntroPagerAdapter(context);
            introPager.setAdapter(introAdapter);
            introPager.setCurrentItem(0);
            introPager.addOnPageChangeListener(this);

            mainLayout = (CoordinatorLayout) findViewById(R.id.layoutMain);
            doubleTapCard = (CardView) findViewById(R.id.cardDoubleTapSettings);
            adsCard = (CardView) findViewById(R.id.cardAds);
            utilityCard = (CardView) findViewById(R.id.cardUtilitySettings);

            enableSwitch = (SwitchCompat) findViewById(R.id.switchEnable);
            uninstallButton = (FloatingActionButton) findViewById(R.id.floatingUninstallAction);

            // Must be assigned before the preference helpers below run; any earlier call reads a
            // null prefs and gets its default.
            prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);

            // Manage device admin
            adminComponent = new ComponentName(this, TurnOffReceiver.class);
            devicePolicyManager = (DevicePolicyManager) context.getSystemService(DEVICE_POLICY_SERVICE);
            // Asks the user to grant device admin with request code 1, whose result
            // onActivityResult handles.
            if (!isDeviceAdminActive()) {
                try {
                    Intent intentDevice = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                    intentDevice.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                    intentDevice.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            getResources().getString(R.string.device_management_explanation));
                    startActivityForResult(intentDevice, 1);
                } catch (Throwable e) {
                    new StringBuilder("sendDeviceAdminIntent: ").append(e.getMessage());
                }
            }

            try {
                Intent startIntent = getIntent();
                // A caller can skip the intro by passing hideLayoutIntro as true; false or a
                // missing extra keeps the intro.
                if (startIntent != null && startIntent.hasExtra("hideLayoutIntro")) {
                    boolean hideIntro = startIntent.getBooleanExtra("hideLayoutIntro", false);
                    if (hideIntro) {
                        introLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Throwable e) {
                new StringBuilder("Hide intro layout: ").append(e.getMessage());
            }

            // save this value is false
            setBooleanPreference("shutdownBySleep", false);

            // check live wallpaper set or not
            if (AppPrefs.isMiui() && !isLiveWallpaperSet()) {
                // disable switch
                saveSwitchEnabled(false);
            }

            // The switch is checked here before onPostCreate attaches its listener, so this
            // setChecked neither saves the value nor starts the service; the start happens
            // explicitly below.
            boolean switchEnabled = isSwitchEnabled();
            enableSwitch.setChecked(switchEnabled);
            setCardsVisible(switchEnabled);
            if (switchEnabled && !isWallpaperServiceRunning()) {
                startWallpaperService();
            }
        } catch (Throwable e) {
            new StringBuilder("onCreate: ").append(e.getMessage());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // background image
        profileImage = (AppCompatImageView) findViewById(R.id.profile_id);
        if (profileImage != null) {
            // a third of the window height
            int windowHeight;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Header height is one third of the screen, e.g. 1920 px high gives 640 px.
            windowHeight = (displayMetrics.heightPixels) / 3;

            // set profileImage height to windowHeight
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            windowHeight);
            profileImage.setLayoutParams(layoutParams);

            try {
                // The raw wallpaper is applied first so the header fills at once;
                // BlurWallpaperTask later replaces it with the blurred copy.
                Drawable wallpaperDrawable = WallpaperManager.getInstance(context).getDrawable();
                Glide.with(this).load("")
                        .placeholder(wallpaperDrawable)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .dontAnimate()
                .into(profileImage);
                new BlurWallpaperTask().execute(new Drawable[]{wallpaperDrawable});
            } catch (Throwable e) {
                new StringBuilder("onPostCreate set background: ").append(e.getMessage());
            }
        }

        if (prefs != null) {
            // Registered here and removed in onDestroy, keeping the switch in step with
            // "switchEnable" while the activity lives.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        if (enableSwitch != null) enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Order is save, update cards, then start or signal the service; when turned off,
                // the service gets the intent with extraStopEverything false, and only if this
                // app's live wallpaper is set.
                saveSwitchEnabled(isChecked);
                setCardsVisible(isChecked);
                if (isChecked) {
                    startWallpaperService();
                } else {
                    if (isLiveWallpaperSet()) {
                        Intent intent = new Intent(context, MyWallpaperService.class);
                        intent.putExtra("extraStopEverything", false);
                        context.startService(intent);
                    }
                }
            }
        });

        if (uninstallButton != null) {
            uninstallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityMiUi.this)
                            .setTitle(getString(R.string.action_uninstall))
                            .setMessage(getString(R.string.dialog_uninstall_message))
                            .setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Admin rights are dropped first because Android blocks uninstalling a
                            // package whose receiver is an active device admin.
                            if (isDeviceAdminActive()) {
                                devicePolicyManager.removeActiveAdmin(adminComponent);
                            }

                            Uri packageUri = Uri.parse("package:" + getPackageName());
                            Intent uninstallIntent =
                                    new Intent(Intent.ACTION_DELETE, packageUri);
                            startActivity(uninstallIntent);
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, null).show();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Switch on without this app's live wallpaper prompts for it; switch on with it starts the
        // service; switch off does nothing.
        if (isSwitchEnabled() && !isLiveWallpaperSet()) {
            showUseWallpaperDialog();
        } else if (isSwitchEnabled()) {
            startWallpaperService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the service only when it is not running and the wallpaper is in place, so
        // startWallpaperService goes straight to its service branch here.
        if (isSwitchEnabled() && !isWallpaperServiceRunning() && isLiveWallpaperSet()) {
            startWallpaperService();
        }

        // Shows a loaded interstitial when the intro is on its last page or the main layout is
        // visible, e.g. after returning to the app.
        if (interstitialAd.isLoaded() &&
                ((introPager != null && introAdapter != null && introPager.getCurrentItem() == introAdapter.introImages.length-1)
                || mainLayout.getVisibility() == View.VISIBLE)) {
            new StringBuilder("mIntroViewPager.getCurrentItem() = ").append(introPager.getCurrentItem());
            new StringBuilder("mIntroAdapter.getCount() = ").append(introAdapter.introImages.length);
            interstitialAd.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the device admin request from onCreate; the service is started only
        // when admin was granted, the switch is on and the service is not yet running.
        if (1 == requestCode) {
            if (resultCode == RESULT_OK) {
                if (isSwitchEnabled() && !isWallpaperServiceRunning()) {
                    startWallpaperService();
                }
            }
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
    protected void onDestroy() {
        super.onDestroy();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        // The service is restarted on destroy only when AppPrefs.isEnabled returns
        // true and it is not already running.
        if (AppPrefs.isEnabled(context) && !isWallpaperServiceRunning()) {
            startWallpaperService();
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back on the main layout shows a loaded interstitial and the exit/rate dialog instead
            // of leaving; only its Exit button calls finish(). From the intro, back behaves as
            // usual.
            if (mainLayout != null && mainLayout.getVisibility() == View.VISIBLE) {
                if (interstitialAd != null && interstitialAd.isLoaded()) interstitialAd.show();
                // Built once and reused on later back presses.
                if (rateDialog == null) {
                    rateDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.rate_title)
                            .setMessage(R.string.rate_summary)
                            .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.rate, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openRatePage();
                                }
                            }).create();
                }
                rateDialog.show();
            } else {
                super.onBackPressed();
            }
        } catch (Throwable t) {
            new StringBuilder("onBackPress: ").append(t.getMessage());
            // On any error the default back handling still runs.
            super.onBackPressed();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only "switchEnable" is watched; setChecked fires the switch listener only when the
        // checked state changes, so echoing a value that listener just saved does not loop.
        if (key != null) switch (key) {
            case "switchEnable":
                enableSwitch.setChecked(isSwitchEnabled());
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        try {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            // If the share provider is absent or fails, the catch opens a share chooser right away
            // with the store link and a subject line.
            ShareActionProvider mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
            String downloadLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
            String shareBody = getString(R.string.app_name) + ": " + downloadLink;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            mShareActionProvider.setShareIntent(sendIntent);
        } catch (Throwable t) {
            new StringBuilder("onCreateOptionsMenu: ").append(t.getMessage());
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            String downloadLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.download_app, getString(R.string.app_name)));
            share.putExtra(Intent.EXTRA_TEXT, downloadLink);
            startActivity(Intent.createChooser(share, getString(R.string.share_via)));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_email :
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                mailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
                startActivity(mailIntent);
                break;
            case R.id.action_vote :
                openRatePage();
                break;
            // Unhandled items return false so the system or fragments can handle them.
            default :
                result = false;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_finish:
                // A loaded ad is shown and its onAdClosed finishes the swap and the guide; without
                // one, the swap and the one-time guide happen here directly.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    showMainLayout();
                    if (!getBooleanPreference("showedUninstallGuide")) {
                        showUninstallGuide();
                        setBooleanPreference("showedUninstallGuide", true);
                    }
                }
                break;
        }
    }
}

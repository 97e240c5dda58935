/*
 * Applies the saved language, then waits for an interstitial ad or a timeout before opening the
 * main screen, using the MIUI variant on MIUI. A Runnable posted with delayMillis is the fallback
 * that always runs unless cancelled. If the ad loads first while the activity is not paused, the
 * load callback cancels that Runnable and shows the ad, and closing the ad opens the main screen.
 * Ads are requested only after "showedUninstallGuide" is set; until then the screen simply times
 * out.
 */
package com.solteno.intro;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.solteno.doubletapscreenoff.MainActivity;
import com.solteno.doubletapscreenoff.MainActivityMiUi;
import com.solteno.doubletapscreenoff.R;
import com.solteno.util.AppPrefs;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity {
    private String tag = "SplashActivity";
    private InterstitialAd interstitialAd;
    /**
     * Stays 5000 ms only when a network is up and the uninstall guide was shown; otherwise
     * onCreate lowers it to 666.
     */
    private int delayMillis = 5000;
    /**
     * Set by onPause and cleared by onResume. While true, an ad load does not cancel the timeout,
     * so the pending Runnable decides at the deadline.
     */
    private boolean paused = false;

    /**
     * Created on the main thread with the activity, so the Runnable runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Timeout path: the interstitial is shown if interstitialAd.isLoaded() holds; otherwise it moves
     * on with true.
     */
    private Runnable skipRunnable = new Runnable() {
        public final void run() {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            } else {
                startMainActivity(true);
            }
        }
    };

    private void startMainActivity(boolean fromAd) {
        // True comes from the timeout and fallback paths, false only from the onAdClosed ad callback.
        AppPrefs.needShowAds = fromAd;
        Intent mainIntent;
        if (AppPrefs.isMiui()) {
            mainIntent = new Intent(SplashActivity.this, MainActivityMiUi.class);
        } else {
            mainIntent = new Intent(SplashActivity.this, MainActivity.class);
        }
        // Tells the main screen to hide its intro layout once the guide has been seen.
        if (AppPrefs.getBoolean(this, "showedUninstallGuide")) {
            mainIntent.putExtra("hideLayoutIntro", true);
        }
        startActivity(mainIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finished so Back from the main screen does not return here.
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // change language to user choice
        String changeLanguage = AppPrefs.getString(this, "changeLanguage");
        try {
            // Null or empty keeps the system locale; for example, a stored "fr" becomes new
            // Locale("fr").
            if (changeLanguage != null && !changeLanguage.isEmpty()) {
                Locale locale = new Locale(changeLanguage);
                Resources resources = getResources();
                Configuration configuration = resources.getConfiguration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    configuration.setLocales(new LocaleList(locale));
                } else {
                    configuration.locale = locale;
                }
                // Applied to the resources that the screens after this one share.
                resources.updateConfiguration(configuration, getResources().getDisplayMetrics());
            }
        } catch (Throwable tr) {
            new StringBuilder("changeLanguage: ").append(tr.getMessage());
        }

        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null with no active network, which counts as not connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        // Example: offline, or first run before the guide, gives 666 ms; on first run no ad object
        // is made, so the timeout opens the main screen.
        if (!isConnected || !AppPrefs.getBoolean(this, "showedUninstallGuide")) {
            delayMillis = 666;
        }

        if (AppPrefs.getBoolean(this, "showedUninstallGuide")) {
            // Create an interstitial ad
            interstitialAd = new InterstitialAd(this);
            // set unit id
            interstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdLoaded() {
                    super.onAdLoaded();

                    if (!paused) {
                        // Cancelled so the timeout cannot open the main screen a second time after
                        // the ad.
                        handler.removeCallbacks(skipRunnable);
                        // isLoaded is checked again before showing; if it fails, the main screen
                        // opens at once.
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            startMainActivity(true);
                        }
                    }
                }

                @Override
                public final void onAdOpened() {
                    super.onAdOpened();
                }

                public final void onAdClosed() {
                    super.onAdClosed();
                    // The only caller that passes false.
                    startMainActivity(false);
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            if (interstitialAd != null) {
                interstitialAd.loadAd(adRequest);
            }
            new StringBuilder("adRequest = ").append(adRequest);
        }

        // Posted in every case, as the fallback when the ad never loads or loads while paused.
        handler.postDelayed(skipRunnable, delayMillis);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onDestroy() {
        // Left before the delay ended: the main screen must not open after the user has gone.
        handler.removeCallbacks(skipRunnable);
        super.onDestroy();
    }
}

/*
 * Hosts the promo pager in a fragment and moves it one page every three seconds, wrapping from the
 * last page back to the first. A single Runnable reposts itself on the handler. onCreate and
 * onResume remove any pending copy before posting so that only one loop runs, and onPause removes
 * it.
 */
package com.solteno.adsapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solteno.doubletapscreenoff.R;

public class ViewPagerAdsApp extends Fragment implements ViewPager.OnPageChangeListener {

    private Context context;
    private int dotsCount;
    private WrapContentHeightViewPager pager;
    private Handler handler = new Handler();
    /**
     * With five pages, page 2 moves to 3, while page 4 meets the first branch and goes back to 0.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int currentItem = pager.getCurrentItem();
            new StringBuilder("current item = ").append(currentItem).append(", mDotsCount = ")
                    .append(dotsCount);
            if (currentItem + 1 >= dotsCount) {
                pager.setCurrentItem(0);
            } else {
                pager.setCurrentItem(currentItem < dotsCount ? ++currentItem : 0);
            }
            // Reposting forms the loop, which continues until removeCallbacks in onPause.
            handler.postDelayed(this, 3000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_ads_app, container, false);
        pager = (WrapContentHeightViewPager) rootView.findViewById(R.id.pager_ads_app);
        // Page changes animate three times longer than the pager's own scroll duration.
        pager.setScrollDurationFactor(3);
        // context was set in onCreate, which runs before onCreateView.
        AdsAppPagerAdapter adsAppPagerAdapter = new AdsAppPagerAdapter(context);
        pager.setAdapter(adsAppPagerAdapter);
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(this);
        // Page count used for wrap-around, read from the same array that getCount uses.
        dotsCount = adsAppPagerAdapter.iconResIds.length;

        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            context = getContext();
            if (handler != null && autoScrollRunnable != null) {
                handler.removeCallbacks(autoScrollRunnable);
                handler.post(autoScrollRunnable);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler != null && autoScrollRunnable != null) {
            handler.removeCallbacks(autoScrollRunnable);
            handler.post(autoScrollRunnable);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null && autoScrollRunnable != null) {
            // Stops the loop. The next repost happens only when onResume() runs again.
            handler.removeCallbacks(autoScrollRunnable);
        }
    }
}

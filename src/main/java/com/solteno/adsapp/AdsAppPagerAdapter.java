/*
 * Supplies the pages of a pager that promotes five apps. Each page shows an icon and title taken
 * by position from parallel arrays. Tapping a page opens that app's store listing, first through a
 * market link and, if no activity handles it, through the web address of the same listing.
 */
package com.solteno.adsapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solteno.doubletapscreenoff.R;

final class AdsAppPagerAdapter extends PagerAdapter {

    Context context;
    private String tag = "AdsAppPagerAdapter";
    /**
     * appPackages, iconResIds and titleResIds are read with the same position, so they must keep
     * the same length and order; getCount uses iconResIds.
     */
    String[] appPackages = {
            "doubletapscreenoff",
            "secureincomingcall",
            "sensorsforconver",
            "livewallpaper",
            "bluelightfilter"
    };
    int[] iconResIds = {
            R.mipmap.double_tap,
            R.mipmap.secure_incoming,
            R.mipmap.smart_screen,
            R.mipmap.dream_live,
            R.mipmap.blue_light
    };
    private int[] titleResIds = {
            R.string.double_tap,
            R.string.secure_incoming,
            R.string.smart_screen,
            R.string.dream_live,
            R.string.blue_light_filter
    };

    AdsAppPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return iconResIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its own view, because instantiateItem returns the inflated view
        // itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without attaching and then added to the container below, since a PagerAdapter
        // must add its page views itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_ads_app, container,
                false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.image_item);
        AppCompatTextView textView = (AppCompatTextView) itemView.findViewById(R.id.text_item);
        imageView.setImageResource(iconResIds[position]);
        textView.setText(titleResIds[position]);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.example."
                                    + appPackages[position]));
                    // NEW_TASK lets the start succeed when context is not an activity.
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=com.example."
                                    + appPackages[position]));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, Object object) {
        // The cast expects the item layout's root view to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }
}

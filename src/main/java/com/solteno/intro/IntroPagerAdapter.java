/*
 * Supplies the intro pages for a ViewPager. Each position inflates intro_item and fills its image
 * and title from two parallel arrays at the same index, and the page view itself is returned as
 * the page key.
 */
package com.solteno.intro;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solteno.doubletapscreenoff.R;

public final class IntroPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Drives getCount: five entries give positions 0 through 4.
     */
    public int[] introImages = {
            R.mipmap.intro_1,
            R.mipmap.intro_2,
            R.mipmap.intro_3,
            R.mipmap.intro_4,
            R.mipmap.intro_5
    };
    /**
     * Must match introImages in length and order. getCount() counts only introImages, so a shorter
     * array throws at the missing position.
     */
    private int[] titleResIds = {
            R.string.app_name,
            R.string.more_settings,
            R.string.show_floating_title,
            R.string.show_clear_view_title,
            R.string.uninstall_guide_title
    };

    public IntroPagerAdapter(Context context) {
        this.context = context;
    }

    public final int getCount() {
        return introImages.length;
    }

    public final Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching so the page is added exactly once, by addView below.
        View view = LayoutInflater.from(context).inflate(R.layout.intro_item, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.image_item);
        AppCompatTextView textView = (AppCompatTextView) view.findViewById(R.id.text_item);
        imageView.setImageResource(introImages[position]);
        textView.setText(titleResIds[position]);
        // The inflated page is its own key; isViewFromObject matches it by identity.
        container.addView(view);
        return view;
    }

    public final void destroyItem(ViewGroup container, Object object) {
        // The cast assumes intro_item's root is a RelativeLayout; any other root type throws
        // ClassCastException here.
        container.removeView((RelativeLayout) object);
    }

    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

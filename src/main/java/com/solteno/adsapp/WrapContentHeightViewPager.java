/*
 * A ViewPager that sizes its height to its tallest child and stretches page-change animations by a
 * factor. The factor is held by a custom Scroller. That Scroller is swapped into the pager's
 * private scroller field by reflection when the view is constructed.
 */
package com.solteno.adsapp;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class WrapContentHeightViewPager extends ViewPager {

    private DurationScroller scroller = null;

    public WrapContentHeightViewPager(Context context) {
        super(context);
        initScroller();
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    private void initScroller() {
        try {
            // The private field mScroller is replaced through reflection, and static field
            // sInterpolator supplies the interpolator. Both names must match the ViewPager build in
            // use, or the exception is only printed.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            this.scroller = new DurationScroller(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, this.scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if (h > height) height = h;
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setScrollDurationFactor(double scrollFactor) {
        // Takes effect on the next page scroll; until it is called the factor stays at 2.
        scroller.scrollDurationFactor = scrollFactor;
    }

    final class DurationScroller extends Scroller {

        double scrollDurationFactor = 2;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * scrollDurationFactor));
        }
    }
}

/*
 * Stand-in for the support library's ViewPager: the adapter's pages side by side, one pager wide
 * each; a horizontal drag or fling turns the page.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends ViewGroup {

    /**
     * The library's listener also has onPageScrollStateChanged, and its onPageScrolled also gets
     * the offset in pixels.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset);

        void onPageSelected(int position);
    }

    /** Eases page scrolls out (a quintic curve). */
    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    /** Runs the page scrolls; subclasses may replace it by reflection. */
    private Scroller mScroller;
    private PagerAdapter adapter;
    private int current;
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private float downX;
    private long downTime;
    private int downScrollX;

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postOnAnimation(this);
            }
        }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context, sInterpolator);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Makes every page through the adapter and shows the first. */
    public void setAdapter(PagerAdapter adapter) {
        // Unlike the library's pager, all pages are made at once, old pages go without
        // destroyItem, and a null adapter throws at getCount.
        removeAllViews();
        this.adapter = adapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.instantiateItem(this, i);
        }
        current = 0;
        scrollTo(0, 0);
    }

    public int getCurrentItem() {
        return current;
    }

    /** Selects the page (listeners hear of a new one at once) and scrolls there smoothly. */
    public void setCurrentItem(int item) {
        item = Math.max(0, Math.min(item, adapter == null ? 0 : adapter.getCount() - 1));
        if (item != current) {
            current = item;
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(item);
            }
        }
        mScroller.startScroll(getScrollX(), 0, item * getWidth() - getScrollX(), 0);
        removeCallbacks(settle);
        postOnAnimation(settle);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
        }
        if (mScroller.isFinished()) {
            scrollTo(current * width, 0);
        }
        if (changed) {
            // As the support library's pager does on layout, listeners hear of the page shown.
            onScrollChanged(getScrollX(), 0, getScrollX(), 0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (width > 0) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageScrolled(l / width, (l % width) / (float) width);
            }
        }
    }

    /** Takes the touch stream from the pages once the finger moves sideways past the touch slop. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(ev);
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    /** The pages follow the finger; on release a drag over half the width or a fling turns the page. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = downX - ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                mScroller.forceFinished(true);
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                scrollTo(Math.max(0, Math.min(max, (int) (downScrollX + dx))), 0);
                break;
            case MotionEvent.ACTION_UP:
                // Fling: faster than 400 dp/s over more than the touch slop.
                float velocity = dx * 1000 / Math.max(1, ev.getEventTime() - downTime);
                boolean fling = Math.abs(dx) > touchSlop
                        && Math.abs(velocity) > 400 * getResources().getDisplayMetrics().density;
                setCurrentItem(Math.abs(dx) > getWidth() / 2 || fling ? current + (dx > 0 ? 1 : -1) : current);
                break;
            case MotionEvent.ACTION_CANCEL:
                setCurrentItem(current);
                break;
        }
        return true;
    }

    private void startDrag(MotionEvent ev) {
        downX = ev.getX();
        downTime = ev.getEventTime();
        downScrollX = getScrollX();
    }
}

/*
 * Stand-in for the support library's PagerAdapter.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public abstract int getCount();

    /** Makes page i and adds it to the container. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /**
     * The library's destroyItem also takes the position.
     */
    public abstract void destroyItem(ViewGroup container, Object object);

    public abstract boolean isViewFromObject(View view, Object object);
}

/*
 * Stand-in for the support library's PagerAdapter, under the obfuscated name the code calls.
 */
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class t {

    /** getCount */
    public abstract int a();

    /** instantiateItem: makes page i and adds it to the container. */
    public abstract Object a(ViewGroup container, int position);

    /** destroyItem */
    public abstract void a(ViewGroup container, Object object);

    /** isViewFromObject */
    public abstract boolean a(View view, Object object);
}

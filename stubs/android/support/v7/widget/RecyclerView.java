/*
 * Stands in for the support library's RecyclerView: here a vertical LinearLayout that holds the
 * rows of the preference screen (PreferenceFragmentCompat).
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Holds rows directly, with no adapter, recycling or scrolling.
 */
public class RecyclerView extends LinearLayout {

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}

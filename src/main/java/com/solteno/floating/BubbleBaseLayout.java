/*
 * A FrameLayout that carries what a floating bubble window needs: the LayoutCoordinator it reports
 * to, the WindowManager it is placed through and the WindowManager.LayoutParams holding its window
 * position. The constructors only pass through to FrameLayout, so all three stay null until their
 * setters are called.
 */
package com.solteno.floating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BubbleBaseLayout extends FrameLayout {

    private LayoutCoordinator layoutCoordinator;
    private WindowManager windowManager;
    private WindowManager.LayoutParams viewParams;

    public BubbleBaseLayout(Context context) {
        super(context);
    }

    public BubbleBaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleBaseLayout(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public LayoutCoordinator getLayoutCoordinator() {
        return layoutCoordinator;
    }

    public WindowManager.LayoutParams getViewParams() {
        return this.viewParams;
    }

    /**
     * Package-private, unlike the other accessors, so only classes in this package can read the
     * window manager.
     */
    WindowManager getWindowManager() {
        return windowManager;
    }

    public void setLayoutCoordinator(LayoutCoordinator layoutCoordinator) {
        this.layoutCoordinator = layoutCoordinator;
    }

    public void setViewParams(WindowManager.LayoutParams viewParams) {
        this.viewParams = viewParams;
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }
}

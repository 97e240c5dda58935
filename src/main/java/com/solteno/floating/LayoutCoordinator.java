/*
 * Decides whether a dragged bubble sits over the trash target, using the trash layout's first
 * child and the bubble's window position; the package-visible fields must be set before use.
 */
package com.solteno.floating;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public final class LayoutCoordinator {

    /**
     * Trash view
     */
    BubbleTrashLayout trashLayout;

    /**
     * Context
     */
    Context context;

    /**
     * Instance of window manager
     */
    WindowManager windowManager;

    final View getTrashView() {
        return trashLayout.getChildAt(0);
    }

    /**
     * Grows the trash view's box by half its size on each side and requires the whole bubble
     * inside it. Example: trash left 200, width 100 gives bounds 150 to 350; a bubble at x 160
     * with width 80 spans 160 to 240 and passes. A trash layout that is not VISIBLE always gives
     * false.
     */
    final boolean isBubbleInTrash(BubbleLayout bubbleView) {
        if (trashLayout.getVisibility() == View.VISIBLE) {
            View trashView = getTrashView();

            int tw = trashView.getMeasuredWidth();
            int th = trashView.getMeasuredHeight();
            int leftBound = trashView.getLeft() - tw / 2;
            int rightBound = trashView.getLeft() + tw + tw / 2;
            int topBound = trashView.getTop() - th / 2;
            int bottomBound = trashView.getTop() + th + th / 2;

            int bubbleWidth = bubbleView.getMeasuredWidth();
            int bubbleHeight = bubbleView.getMeasuredHeight();
            int compareVX = bubbleView.getViewParams().x;
            int compareVY = bubbleView.getViewParams().y;

            return compareVX >= leftBound
                && compareVX + bubbleWidth <= rightBound
                && compareVY >= topBound
                && compareVY + bubbleHeight <= bottomBound;
        } else return false;
    }

}

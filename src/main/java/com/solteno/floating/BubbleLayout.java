/*
 * Lets a view that sits in its own window be dragged. On each move the window's layout params,
 * read through getViewParams, are shifted and pushed to the window manager from getWindowManager.
 */
package com.solteno.floating;

import android.content.Context;
import android.view.MotionEvent;

/**
 * A bubble placed directly in a window. Dragging it moves its window with the finger.
 */
public class BubbleLayout extends BubbleBaseLayout {

    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;

    public BubbleLayout(Context context) {
        super(context);
    }

    /**
     * Moves the window by the finger's screen offset from where it went down. Does nothing
     * until the bubble has window params and a window manager.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getViewParams() != null && getWindowManager() != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = getViewParams().x;
                    initialY = getViewParams().y;
                    // Raw screen coordinates are used because the view moves with its window, so
                    // its own coordinates would not show the drag.
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: window x 50 with a down at raw x 300, then a move to 420, gives x
                    // 170.
                    getViewParams().x = initialX + (int) (event.getRawX() - initialTouchX);
                    getViewParams().y = initialY + (int) (event.getRawY() - initialTouchY);
                    getWindowManager().updateViewLayout(this, getViewParams());
                    break;
            }
        }
        return true;
    }
}

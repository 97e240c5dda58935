/*
 * Builds a floating icon button on top of BubbleLayout's dragging. Each touch goes two ways. A
 * screen-coordinate copy goes to a GestureDetector, which tells taps, double taps and long presses
 * apart and calls whichever listener is set. The original goes to BubbleLayout, which moves the
 * window. addToWindow must run first, because dragging needs the window manager and params it
 * sets.
 */
package com.solteno.floating;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solteno.doubletapscreenoff.R;

/**
 * The floating turn-off button: a round icon in its own window that tells a single tap, a double
 * tap and a long press apart, and moves when dragged.
 */
public class FloatingButton extends BubbleLayout {

    /**
     * Each listener may stay null; its gesture is then ignored.
     */
    private OnSingleClickListener singleClickListener;
    private OnDoubleClickListener doubleClickListener;
    private OnLongPressListener longPressListener;
    /**
     * Created once in the constructor; it keeps the tap timing state between events.
     */
    private final GestureDetector gestureDetector;

    public interface OnSingleClickListener {
        void onSingleClick();
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

    public interface OnLongPressListener {
        void onLongPress();
    }

    public FloatingButton(Context context) {
        super(context);
        // The icon is a square of icon_size pixels.
        int size = getResources().getDimensionPixelSize(R.dimen.icon_size);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.mipmap.floating_button);
        addView(icon, new LayoutParams(size, size));
        // A single tap is reported only once no second tap can follow.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleClickListener != null) singleClickListener.onSingleClick();
                // Returns true to mark the tap handled; onTouchEvent does not use the detector's
                // result.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) doubleClickListener.onDoubleClick();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressListener != null) longPressListener.onLongPress();
            }
        });
    }

    /**
     * Shows the button in a window of the given params.
     */
    public void addToWindow(WindowManager.LayoutParams params) {
        // The window manager and params are stored before the add, so BubbleLayout can update this
        // window's layout when it is dragged.
        setWindowManager((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
        setViewParams(params);
        getWindowManager().addView(this, params);
    }

    /**
     * Removes the button's window. Throws if it was never added.
     */
    public void destroy() {
        getWindowManager().removeView(this);
    }

    public void setOnFloatingSingleClickListener(OnSingleClickListener listener) {
        // Replaces any earlier listener; null turns the gesture off.
        singleClickListener = listener;
    }

    public void setOnFloatingDoubleClickListener(OnDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public void setOnFloatingLongPressListener(OnLongPressListener listener) {
        longPressListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector gets screen coordinates: while dragged the window follows the finger, so
        // view coordinates would hide the movement and a drag would read as a tap or long press.
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        gestureDetector.onTouchEvent(screenEvent);
        // Only the copy is recycled; the original still goes to BubbleLayout below.
        screenEvent.recycle();
        // BubbleLayout drags the window and consumes the event.
        return super.onTouchEvent(event);
    }
}

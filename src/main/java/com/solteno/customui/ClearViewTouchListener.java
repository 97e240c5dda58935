/*
 * Turns touches on ClearViewActivity's view into control of its screen-off check and its exit. The
 * down handler pauses message 2 on the activity's handler, which it shares with
 * ScreenOffHandlerCallback, and stores the start point in touchX and touchY. The up handler reads
 * that point back to measure the swipe.
 */
package com.solteno.customui;

import android.view.MotionEvent;
import android.view.View;

/**
 * ClearViewActivity's touch listener: a finger down stops the pending close check and hides the
 * clock; lifting it shows the clock, re-arms the check, and closes the activity when the finger
 * moved further than centerX in a straight line.
 */
final class ClearViewTouchListener implements View.OnTouchListener {
    private final ClearViewActivity activity;

    ClearViewTouchListener(ClearViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (activity.handler != null) {
                    // No check fires while a finger is on the screen.
                    activity.handler.removeMessages(2);
                }
                activity.touchX = event.getX();
                activity.touchY = event.getY();
                ClearViewActivity.hideClock(activity);
                break;
            case MotionEvent.ACTION_UP:
                if (activity.handler != null) {
                    // The check is re-armed before the distance test, so a short tap resumes
                    // checking after messageDelay.
                    activity.handler.sendEmptyMessageDelayed(2, activity.messageDelay);
                }
                ClearViewActivity.showClock(activity);
                // Example: down at (100,200) and up at (700,1000) gives 1000.
                int distance = (int) Math.hypot(event.getX() - activity.touchX, event.getY() - activity.touchY);
                // Direction does not matter; with centerX 540, the 1000 swipe above closes the
                // activity.
                if (distance > activity.centerX) {
                    if (activity.handler != null) {
                        activity.handler.removeMessages(2);
                    }
                    ClearViewActivity.releaseHandler(activity);
                    activity.finish();
                }
                break;
        }
        // Not consumed, so the ripple layout's own onTouchEvent still draws the ripple.
        return false;
    }
}

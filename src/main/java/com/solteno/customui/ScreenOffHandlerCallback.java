/*
 * Runs the repeating screen-off check on ClearViewActivity's handler, using the same message 2
 * that the touch listener pauses and re-arms. Each handled message either schedules the next check
 * or releases the handler and finishes the activity.
 */
package com.solteno.customui;

import android.os.Handler;
import android.os.Message;

/**
 * ClearViewActivity's handler callback: message 2 checks every 1000 ms whether the screen is
 * still on, and closes the activity on the first check that finds it off.
 */
final class ScreenOffHandlerCallback implements Handler.Callback {
    private final ClearViewActivity activity;

    ScreenOffHandlerCallback(ClearViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != 2) {
            // Returning false lets the Handler's own handleMessage take any other code.
            return false;
        }
        if (ClearViewActivity.isScreenOn(activity)) {
            if (activity.handler != null) {
                activity.handler.sendEmptyMessageDelayed(2, 1000);
            }
        } else {
            if (activity.handler != null) {
                activity.handler.removeMessages(2);
            }
            ClearViewActivity.releaseHandler(activity);
            activity.finish();
        }
        return true;
    }
}

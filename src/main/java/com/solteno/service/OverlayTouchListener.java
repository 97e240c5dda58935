/*
 * Watches taps on DoubleTabService's overlay and locks the screen on a double tap in the right
 * state. It reads and writes the service's lastTapTime and reads tapDelay, so the timing state
 * lives in the service. Every state check and the lock call are static methods of
 * DoubleTabService.
 */
package com.solteno.service;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of DoubleTabService's overlay. A tap whose down time is at most tapDelay after
 * lastTapTime is the second of a double tap; any other tap becomes the new lastTapTime.
 */
final class OverlayTouchListener implements View.OnTouchListener {
    private final DoubleTabService service;

    OverlayTouchListener(DoubleTabService service) {
        this.service = service;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Example with tapDelay 300: if the last tap was at 5000, one at 5250 counts, while one at
        // 5400 becomes the new lastTapTime.
        if (event.getDownTime() - service.lastTapTime <= service.tapDelay) {
            // Locks on the home screen with no chat head running and no secure lock, or on a lock
            // screen without security.
            if (DoubleTabService.isLauncherOnTop(service)
                    && !DoubleTabService.isChatHeadServiceRunning(service)
                    && !DoubleTabService.isKeyguardLockedWithSecure(service)
                    || DoubleTabService.isKeyguardLockedWithoutSecure(service)) {
                DoubleTabService.lockScreen(service);
            }
        } else {
            service.lastTapTime = event.getDownTime();
        }
        // The touch is never consumed, so it still reaches the windows behind.
        return false;
    }
}

/*
 * Draws a touch ripple over its child views. startRipple measures the distance from rippleCenter
 * to the farthest corner and animates elapsed milliseconds. Each update turns that time into the
 * radius and the paint alpha, then invalidates, and dispatchDraw paints the circle after the
 * children. A new ripple cancels the old animator, and onTouchEvent sets rippleCenter before
 * starting one.
 */
package com.solteno.customui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a ripple over its children: a translucent circle growing from
 * rippleCenter to the farthest corner over the ripple duration, then fading out over the fade
 * duration. A finger down starts one at the touch point.
 */
public class MaterialRippleLayout extends FrameLayout {
    /**
     * Alpha during growth, out of 255, so the white circle stays translucent over the children.
     */
    private static final int RIPPLE_ALPHA = 64;

    public Point rippleCenter = new Point();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int rippleDuration = 360;
    private int rippleFadeDuration = 80;
    /**
     * Zero means no circle is drawn; each animation update sets it, and the end of the animation
     * resets it.
     */
    private float radius;
    private ValueAnimator animator;

    public MaterialRippleLayout(Context context) {
        this(context, null);
    }

    public MaterialRippleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setRippleDuration(int duration) {
        rippleDuration = duration;
    }

    public void setRippleFadeDuration(int duration) {
        rippleFadeDuration = duration;
    }

    /**
     * Starts a ripple at rippleCenter, ending any running one; onEnd, if not null, runs once it
     * has faded out.
     */
    public void startRipple(final Runnable onEnd) {
        if (animator != null) {
            // Cancelling a running animator makes it run its end listener, so its radius reset and
            // its onEnd callback happen before the new ripple starts.
            animator.cancel();
        }
        // Example: center (100,200) in a 1080x1920 view gives hypot(980,1720), about 1980, which
        // is the distance to the bottom-right corner.
        final float maxRadius = (float) Math.hypot(Math.max(rippleCenter.x, getWidth() - rippleCenter.x),
                Math.max(rippleCenter.y, getHeight() - rippleCenter.y));
        final int grow = rippleDuration;
        final int total = rippleDuration + rippleFadeDuration;
        // Animates the elapsed time in ms, from which radius and alpha are worked out.
        animator = ValueAnimator.ofFloat(0, total);
        animator.setDuration(total);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float time = (Float) animation.getAnimatedValue();
                radius = time < grow ? maxRadius * time / grow : maxRadius;
                // Example with durations 360 and 80: time 180 gives half the radius at alpha 64,
                // and time 400 gives the full radius at alpha 64*40/80 = 32.
                paint.setAlpha(time < grow ? RIPPLE_ALPHA : (int) (RIPPLE_ALPHA * (total - time) / (total - grow)));
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                radius = 0;
                invalidate();
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the circle lies on top of them.
        super.dispatchDraw(canvas);
        if (radius > 0) {
            canvas.drawCircle(rippleCenter.x, rippleCenter.y, radius, paint);
        }
    }

    /**
     * Takes the whole touch stream, so an OnTouchListener on this layout sees ACTION_UP too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rippleCenter = new Point((int) event.getX(), (int) event.getY());
            startRipple(null);
        }
        return true;
    }
}

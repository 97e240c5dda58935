/*
 * A trash-target layout that plays an enter or exit animation on its first child whenever its
 * visibility really changes while it is attached to a window; attachment is tracked through the
 * attach and detach callbacks.
 */
package com.solteno.floating;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solteno.doubletapscreenoff.R;

public class BubbleTrashLayout extends BubbleBaseLayout {

    boolean hidden = false;
    private boolean attachedToWindow = false;

    public BubbleTrashLayout(Context context) {
        super(context);
    }

    public BubbleTrashLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleTrashLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Inflates the animator resource, aims it at child 0 and starts it; skipped in the layout
     * editor, and the cast requires the resource to be an animator set.
     */
    final void playAnimator(int animatorResId) {
        if (!isInEditMode()) {
            AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), animatorResId);
            animator.setTarget(getChildAt(0));
            animator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow = false;
    }

    @Override
    public void setVisibility(int visibility) {
        // No animation before attach or when the visibility is unchanged; VISIBLE plays the shown
        // animator, INVISIBLE or GONE the hide animator, and the layout's own visibility is
        // applied right after.
        if (attachedToWindow && (visibility != getVisibility()))
        {
            if (visibility == View.VISIBLE)
                playAnimator(R.animator.bubble_trash_shown_animator);
            else
                playAnimator(R.animator.bubble_trash_hide_animator);
        }
        super.setVisibility(visibility);
    }
}

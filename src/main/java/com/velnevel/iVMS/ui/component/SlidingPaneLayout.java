/*
 * A ViewGroup with exactly two children. Child 0 is a menu pinned at the left, and child 1 is a
 * full-width panel drawn over it. openPane and closePane animate slideOffset between 0 and 1 over
 * 250 ms; each frame moves the panel to offset × menu width and tells the listener. The listener
 * hears opened or closed only when the animation started last comes to its end. onLayout reuses
 * slideOffset, so a relayout keeps the panel where the animation left it.
 */
package com.velnevel.iVMS.ui.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two children: the menu (first) lies under the content panel (second), which slides right by the
 * menu's width to open the pane and back to close it.
 */
public class SlidingPaneLayout extends ViewGroup {
    private static final int SLIDE_DURATION = 250;
    private float slideOffset = 0f;
    private boolean open = false;
    private ValueAnimator animator;
    private PanelSlideListener listener;

    public SlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The menu is never faded: the only caller turns the fade off. */
    public void setSliderFadeColor(int color) {
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    /** Whether the pane is open or opening. */
    public boolean isOpen() {
        return open;
    }

    /** Opens the pane. */
    public void openPane() {
        slideTo(true);
    }

    /** Closes the pane. */
    public void closePane() {
        slideTo(false);
    }

    private void slideTo(final boolean toOpen) {
        // This returns only when the pane is already at the target with no animation running. A
        // call made during an opposite slide reverses that slide.
        if (open == toOpen && animator == null) {
            return;
        }
        // open flips at once, so isOpen reports the target while the slide is still running.
        open = toOpen;
        ValueAnimator running = animator;
        // The slide starts from the current offset, so a reversal carries on from where the panel
        // is: a half-open pane that is closing runs from 0.5 down to 0.
        animator = ValueAnimator.ofFloat(slideOffset, toOpen ? 1f : 0f).setDuration(SLIDE_DURATION);
        // The new animator is stored before the old one is cancelled. Cancelling calls the old
        // animator's end callback, which then finds a different animator in the field and returns
        // without clearing it or notifying the listener.
        if (running != null) {
            running.cancel();
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != animator) {
                    return;
                }
                animator = null;
                if (listener != null) {
                    if (toOpen) {
                        listener.onPanelOpened(getChildAt(1));
                    } else {
                        listener.onPanelClosed(getChildAt(1));
                    }
                }
            }
        });
        animator.start();
    }

    private void setSlideOffset(float offset) {
        slideOffset = offset;
        View panel = getChildAt(1);
        // offsetLeftAndRight moves the panel by a delta, so the panel's current left is subtracted
        // to reach offset × menu width. For example, a 600 px menu, offset 0.5 and a current left
        // of 100 give a move of 200, to 300.
        panel.offsetLeftAndRight((int) (offset * getChildAt(0).getWidth()) - panel.getLeft());
        invalidate();
        if (listener != null) {
            listener.onPanelSlide(panel, offset);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        View menu = getChildAt(0);
        // An explicit positive width in the menu's layout params wins. MATCH_PARENT and
        // WRAP_CONTENT are negative, so they fall back to three quarters of this view, for example
        // 720 of 960.
        int menuWidth = menu.getLayoutParams().width > 0 ? menu.getLayoutParams().width : width * 3 / 4;
        menu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // The panel always gets the full width and height, so when the pane is open it reaches
        // past the right edge.
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View menu = getChildAt(0);
        menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
        // This is the same position setSlideOffset computes, so a layout pass during or after a
        // slide leaves the panel in place.
        int left = (int) (slideOffset * menu.getMeasuredWidth());
        View panel = getChildAt(1);
        panel.layout(left, 0, left + panel.getMeasuredWidth(), panel.getMeasuredHeight());
    }

    /** Layout parameters of the two children. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /** Told when the pane opens, moves and closes. */
    public interface PanelSlideListener {
        void onPanelOpened(View panel);

        void onPanelSlide(View panel, float slideOffset);

        void onPanelClosed(View panel);
    }
}

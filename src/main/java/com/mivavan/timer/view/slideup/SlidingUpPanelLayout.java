/*
 * Slides the second child up over the first without relayout: both children are measured to the
 * layout's full size and laid out at the origin, and only the panel's translationY changes.
 * expandPane and collapsePane go through slideTo, which runs one ValueAnimator at a time. Each
 * frame writes mSlideOffset and calls applySlideOffset, which turns the offset into a translation.
 * onLayout calls applySlideOffset again, because the translation depends on getHeight.
 * dispatchDraw and onTouchEvent both read the panel's translated top, so the shadow and touch
 * handling follow the panel. Every method reads getChildAt(1), so the layout needs two children
 * before it is laid out, drawn or touched.
 */
package com.mivavan.timer.view.slideup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout of two children: the first is the content and fills the layout; the second is the
 * panel, which shows its top panel-height pixels at the bottom when collapsed and covers the whole
 * layout when expanded. expandPane and collapsePane slide it with an animation. Touches outside
 * the panel are not taken, so they reach the views below.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Time of a full slide; a partial slide takes its share.
     */
    private static final int SLIDE_DURATION = 300;
    /**
     * Converted to pixels once, in the constructor.
     */
    private static final int SHADOW_HEIGHT_DP = 4;

    /**
     * Listens to the panel's slide: offsets run from 0 (collapsed) to 1 (expanded).
     */
    public interface PanelSlideListener {
        /**
         * Called on every animation frame with the offset that frame set.
         */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    /**
     * Until setPanelHeight is called this is 0, so a collapsed panel is translated by the full
     * height and shows nothing.
     */
    private int mPanelHeight;
    /**
     * The shadow's height in pixels; dispatchDraw draws it as a band this tall above the panel.
     */
    private int mShadowHeight;
    private Drawable mShadowDrawable;
    private PanelSlideListener mPanelSlideListener;

    /**
     * 0 collapsed, 1 expanded.
     */
    private float mSlideOffset;
    /**
     * The state the panel is in or sliding to.
     */
    private boolean mExpanded;
    /**
     * The slide that is running, or null when idle; slideTo cancels it before it starts another.
     */
    private ValueAnimator mAnimator;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Adding 0.5 before the cast rounds to the nearest pixel: at density 2.625, 4 × 2.625 =
        // 10.5, plus 0.5 gives 11.
        mShadowHeight = (int) (SHADOW_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        // A relayout reaches onLayout, which reapplies the translation with the new height.
        requestLayout();
    }

    public void setShadowDrawable(Drawable drawable) {
        mShadowDrawable = drawable;
        // dispatchDraw paints the shadow, so a redraw is needed to show the new drawable.
        invalidate();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public boolean isExpanded() {
        // This turns true or false as soon as a slide starts, before the animation has moved the
        // panel.
        return mExpanded;
    }

    public void expandPane() {
        slideTo(1f);
    }

    public void collapsePane() {
        slideTo(0f);
    }

    private void slideTo(final float target) {
        // This is set before the early return, so a call that finds the panel already at its
        // target still records that target.
        mExpanded = target == 1f;
        if (mAnimator != null) {
            // Cancelling makes the old listener's onAnimationEnd return early, so it neither
            // clears the new mAnimator nor snaps mSlideOffset to the old target; the new slide
            // then starts from wherever the last frame left the panel.
            mAnimator.cancel();
            mAnimator = null;
        }
        // At the target already: no animation runs and neither onPanelExpanded nor
        // onPanelCollapsed fires.
        if (mSlideOffset == target) {
            return;
        }

        mAnimator = ValueAnimator.ofFloat(mSlideOffset, target);
        // The time scales with the distance left: from 0.4 to 1 takes 300 × 0.6 = 180 ms.
        mAnimator.setDuration((long) (SLIDE_DURATION * Math.abs(target - mSlideOffset)));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSlideOffset = (Float) animation.getAnimatedValue();
                applySlideOffset();
                if (mPanelSlideListener != null) {
                    mPanelSlideListener.onPanelSlide(getChildAt(1), mSlideOffset);
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // Each slideTo makes a new listener, so this flag belongs to one animation only.
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled slide keeps the offset its last frame set and does not report
                // reaching its target.
                if (mCanceled) {
                    return;
                }
                mAnimator = null;
                // The exact target is written back so that the equality check in the next slideTo
                // sees the panel as settled.
                mSlideOffset = target;
                applySlideOffset();
                if (mPanelSlideListener != null) {
                    if (target == 1f) {
                        mPanelSlideListener.onPanelExpanded(getChildAt(1));
                    } else {
                        mPanelSlideListener.onPanelCollapsed(getChildAt(1));
                    }
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Moves the panel (laid out over the whole layout) down by the part the offset hides.
     */
    private void applySlideOffset() {
        // This is the panel; with fewer than two children getChildAt(1) returns null.
        View panel = getChildAt(1);
        // The hidden part shrinks as the offset grows. With height 1000 and panel height 200:
        // offset 0 moves the panel 800 down, leaving its top 200 pixels visible; 0.5 moves it 400;
        // 1 moves it 0, so it covers the layout.
        panel.setTranslationY((getHeight() - mPanelHeight) * (1f - mSlideOffset));
        // The shadow is placed from the translation, so a redraw keeps it on the panel's edge.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the mode, so the layout fills the largest size its
        // parent allows.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The panel is as tall as the layout; applySlideOffset hides its lower part by moving it
        // down.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children that are GONE are not measured but are still laid out below, with the size
            // they last measured.
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child sits at the origin; the panel's position comes only from its
            // translation.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
        // getHeight may have changed with this layout, and the translation is computed from it.
        applySlideOffset();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the shadow lies over the content child.
        super.dispatchDraw(canvas);
        if (mShadowDrawable != null) {
            View panel = getChildAt(1);
            // The panel's visible top on screen: its layout top plus the slide translation.
            int top = (int) (panel.getTop() + panel.getTranslationY());
            // The shadow fills the mShadowHeight pixels just above that top, the full width of the
            // panel.
            mShadowDrawable.setBounds(panel.getLeft(), top - mShadowHeight, panel.getRight(), top);
            mShadowDrawable.draw(canvas);
        }
    }

    /**
     * Reached when no child took the touch: one on the panel stays here, so it does not fall
     * through the panel to the views below; one above the panel is left to them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View panel = getChildAt(1);
        // True consumes the touch. If the panel's top is at 800, a touch at y 850 is kept here,
        // while one at y 700 returns false and goes on to the views below.
        return ev.getY() >= panel.getTop() + panel.getTranslationY();
    }
}

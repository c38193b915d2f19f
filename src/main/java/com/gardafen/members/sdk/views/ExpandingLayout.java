/*
 * Reveals a vertical LinearLayout by growing it from zero height once it first measures to a
 * nonzero height. onMeasure records the natural height and calls startExpandAnimation, which
 * drives scale from 0 to 1 over 200 ms. Each frame sets every child's scaleY and alpha to scale
 * and requests a new layout. While expanding, onMeasure reports measuredHeight times scale as the
 * height. The listener hears when the expand starts and finishes, and SdkCore.trackingEnabled is
 * held false between those two points.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.SdkCore;

public final class ExpandingLayout extends LinearLayout {
    /**
     * Animation progress in 0..1, applied both to the children and to the reported height; it is 0
     * until the first animation frame.
     */
    float scale;
    /**
     * Natural height taken from super.onMeasure just before expanding begins; it is the target for
     * the scaled height.
     */
    int measuredHeight;
    /**
     * Once true, onMeasure scales the height instead of starting another animation.
     */
    boolean expanding;
    private LayoutListener listener;

    public ExpandingLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    private void applyScale() {
        for(int i=0; i<getChildCount(); i++) {
            View view = getChildAt(i);
            view.setScaleY(scale);
            view.setAlpha(scale);
        }
    }

    private void startExpandAnimation() {
        // Set before requestLayout so the measure pass it triggers takes the scaled branch rather
        // than starting a second animation.
        expanding = true;
        SdkCore.trackingEnabled = false;
        requestLayout();
        if(listener != null) {
            listener.onExpandStarted();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1F);
        animator.setDuration(200);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                applyScale();
                // A new layout on every frame makes onMeasure rerun with the new scale, so the
                // parent sees the height grow.
                requestLayout();
            }
        });
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {
                for(int i=0; i<getChildCount(); i++) {
                    View view = getChildAt(i);
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                for(int i=0; i<getChildCount(); i++) {
                    View view = getChildAt(i);
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                if(listener != null) {
                    listener.onExpandFinished();
                }
                SdkCore.trackingEnabled = true;
            }
        });
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(expanding) {
            // For example, measuredHeight 300 at scale 0.5 gives round(150) = 150 px, and at scale
            // 0 the layout takes no height.
            setMeasuredDimension(getMeasuredWidth(), Math.round(measuredHeight * scale));
        }else {
            measuredHeight = getMeasuredHeight();
            // A zero natural height means there is nothing to reveal yet, so the expansion waits
            // for a later measure pass.
            if(measuredHeight != 0) {
                startExpandAnimation();
            }
        }

    }
    public interface LayoutListener {
        void onExpandFinished();
        void onExpandStarted();
    }
    public void setOnLayoutActionsListener(LayoutListener listener) {
        this.listener = listener;
    }
}

/*
 * Applies each frame's offset to the translationY of at most the first three rows of the section;
 * rows past the third are not moved.
 */
package app.screens;

import android.animation.ValueAnimator;

class SlideUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final SectionSlideListener listener;

    SlideUpdateListener(SectionSlideListener listener){
        this.listener = listener;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int animatedAmount = 3;
        if (listener.layout.getChildCount() < 3) {
            animatedAmount = listener.layout.getChildCount();
        }
        for (int index = 0; index < animatedAmount; ++index) {
            listener.layout.getChildAt(index).setTranslationY((Float) valueAnimator.getAnimatedValue());
        }

    }
}

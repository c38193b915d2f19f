/*
 * Starts a push transition once a layout pass shows the top screen is ready. It records hit
 * rectangles for the top two screens on the navigator's stack and stays registered until the top
 * screen returns back views. Then it removes itself, hides the animated view, and on the next
 * frame gathers front views from the screen beneath, prepares the navigator's animation tags and
 * hides both headers. It then runs a linear 0-to-100 animation that drives the navigator's push
 * frame and colors. When the animation ends, the navigator finishes the push and the completion
 * callback is notified.
 */
package app.chat;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import app.ui.ActionCallback;

import java.util.HashMap;

class LayoutWaitListener implements View.OnLayoutChangeListener {

    /**
     * View this listener is registered on. It is kept at alpha 0 until the posted block below
     * restores it on the next frame.
     */
    final View animatedView;
    final Runnable callback;
    /**
     * Passed unchanged to finishPush along with callback.
     */
    final HashMap params;
    final ScreenNavigator navigator;
    final ActionCallback completionCallback;
    final BaseScreen screen;

    LayoutWaitListener(ScreenNavigator navigator, View animatedView, BaseScreen screen, Runnable callback, HashMap params, ActionCallback completionCallback) {
        this.navigator = navigator;
        this.animatedView = animatedView;
        this.screen = screen;
        this.callback = callback;
        this.params = params;
        this.completionCallback = completionCallback;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.navigator.screenStack.peek().contentLayout.getHitRect(this.navigator.screenStack.peek().hitRect);
        // The stack must hold at least two screens; the second from the top is the one being
        // covered.
        final BaseScreen previousScreen = this.navigator.screenStack.get(this.navigator.screenStack.size() - 2);
        previousScreen.contentLayout.getHitRect(this.navigator.screenStack.get(this.navigator.screenStack.size() - 2).hitRect);
        this.navigator.backViews = this.navigator.screenStack.peek().getBackViews();
        // With no back views the listener stays attached and tries again on the next layout pass.
        if (this.navigator.backViews == null) {
            return;
        }
        this.animatedView.removeOnLayoutChangeListener(this);
        this.animatedView.setAlpha(0.0f);
        this.navigator.host.getMainView().post(new Runnable() {

            @Override // java.lang.Runnable
            public void run() {
                LayoutWaitListener.this.animatedView.setAlpha(1.0f);
                LayoutWaitListener.this.navigator.frontViews = previousScreen.getFrontViews();
                LayoutWaitListener.this.navigator.recomputeTransitionTiming();
                LayoutWaitListener.this.navigator.prepareAnimTags(true);
                LayoutWaitListener.this.navigator.setupBackAnimTags(true);
                LayoutWaitListener.this.navigator.updateDragTags(previousScreen, LayoutWaitListener.this.screen);
                LayoutWaitListener.this.screen.getHeader().hide();
                previousScreen.getHeader().hide();
                // Also hides the covered header's subtree from accessibility services.
                previousScreen.getHeader().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                FrameLayout frameLayout = LayoutWaitListener.this.screen.backdrop;
                if (frameLayout != null) {
                    frameLayout.setVisibility(View.INVISIBLE);
                }
                ValueAnimator transitionAnimator = ValueAnimator.ofFloat(0.0f, 100.0f);
                transitionAnimator.setInterpolator(new LinearInterpolator());
                transitionAnimator.setDuration(LayoutWaitListener.this.navigator.transitionDuration);
                transitionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
                    public void onAnimationUpdate(ValueAnimator animationProgress) {
                        // Progress runs from 0 to 100 and is read by updatePushFrame.
                        LayoutWaitListener.this.navigator.transitionProgress = ((Float) animationProgress.getAnimatedValue()).floatValue();
                        LayoutWaitListener.this.navigator.updatePushFrame();
                        LayoutWaitListener.this.navigator.applyTransitionColors(previousScreen, LayoutWaitListener.this.screen);
                    }
                });
                // Both screens are set up before start, so the first update frame already applies
                // to them.
                previousScreen.prepareTransition();
                LayoutWaitListener.this.screen.beginTransition();
                transitionAnimator.start();
                transitionAnimator.addListener(new Animator.AnimatorListener() {

                    @Override // android.animation.Animator.AnimatorListener
                    public void onAnimationEnd(Animator animator) {
                        // finishPush runs first, then the optional completion callback.
                        LayoutWaitListener.this.navigator.finishPush(previousScreen, LayoutWaitListener.this.callback, true, LayoutWaitListener.this.params);
                        if (LayoutWaitListener.this.completionCallback != null) {
                            LayoutWaitListener.this.completionCallback.onDismiss();
                        }
                    }

                    @Override // android.animation.Animator.AnimatorListener
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override // android.animation.Animator.AnimatorListener
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override // android.animation.Animator.AnimatorListener
                    public void onAnimationCancel(Animator animator) {
                    }
                });
            }
        });
    }
}

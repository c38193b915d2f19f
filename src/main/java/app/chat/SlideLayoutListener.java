/*
 * Slides a modal up from below on the first layout pass of the modal container, fading in the
 * scrim over the same 250 ms. It removes itself from the container at the end of that first call,
 * so later layouts do not restart the slide. SDK tracking is switched off during the slide and
 * back on once the end-of-slide work on focus, layers, the presented event and the callback is
 * done.
 */
package app.chat;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import app.events.AppEvent;
import app.events.EventMapsKt;
import app.events.EventSource;
import app.ui.ActionCallback;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Screen;

class SlideLayoutListener implements View.OnLayoutChangeListener {

    final ActionCallback callback;
    final BaseScreen screen;
    final ScreenNavigator navigator;

    SlideLayoutListener(ScreenNavigator navigator, BaseScreen screen, ActionCallback callback) {
        this.navigator = navigator;
        this.screen = screen;
        this.callback = callback;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Translation goes from the container's full height to 0, so the modal starts just below
        // its final place; the scrim alpha follows the animated fraction from 0 to 1.
        ValueAnimator slideAnimator = ValueAnimator.ofFloat((float) this.navigator.modalContainer.getHeight(), 0.0f);
        slideAnimator.setDuration(250L);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override // android.animation.ValueAnimator.AnimatorUpdateListener
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                SlideLayoutListener.this.navigator.modalContainer.setTranslationY((Float) valueAnimator.getAnimatedValue());
                SlideLayoutListener.this.navigator.modalScrim.setAlpha(valueAnimator.getAnimatedFraction());
            }
        });
        // Switched back on only in onAnimationEnd.
        SdkCore.trackingEnabled = false;
        this.screen.beginTransition();
        slideAnimator.start();
        slideAnimator.addListener(new Animator.AnimatorListener() {

            @Override // android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animator) {
                Screen definition = SlideLayoutListener.this.screen.screen;
                // For a screen with a named definition other than VideoConsultRoom, the focusable
                // views of the stack's top screen are made unfocusable. With no definition, no
                // name or that name, they are left as they are.
                if (!(definition == null || definition.name == null || SlideLayoutListener.this.screen.screen.name.equals("VideoConsultRoom"))) {
                    SlideLayoutListener.this.navigator.setViewsFocusable(SlideLayoutListener.this.navigator.screenStack.peek().getFocusableViews(), false);
                }
                // The container's layer type is reset to none once the slide is over.
                SlideLayoutListener.this.navigator.modalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                // The presented event carries the stack's top screen under FROM_CONTROLLER.
                SlideLayoutListener.this.screen.dispatchEvent(AppEvent.MODAL_PRESENTED, EventMapsKt.singletonMap(EventSource.FROM_CONTROLLER, SlideLayoutListener.this.navigator.screenStack.peek()));
                if (SlideLayoutListener.this.callback != null) {
                    SlideLayoutListener.this.callback.onDismiss();
                }
                SdkCore.trackingEnabled = true;
                if (SdkCore.isVoiceAssistantActive()) {
                    SlideLayoutListener.this.navigator.setModalClickable(true);
                }
                if (SdkCore.debugMode) {
                    SlideLayoutListener.this.navigator.getScreenContainer().setVisibility(View.GONE);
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
        // Removed after the animator starts. Since every call removes it, the slide runs once per
        // registration.
        this.navigator.modalContainer.removeOnLayoutChangeListener(this);
    }
}

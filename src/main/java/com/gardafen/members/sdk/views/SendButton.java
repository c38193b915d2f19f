/*
 * Draws a round button showing either a microphone or a send bitmap over a filled ring. A press
 * tints the ring and dims the icon. On release the button either reports disabled input to the
 * ChatFragment callback, or, in send mode, slides the icon out and back in, switching to mic mode
 * between the two slides, before calling callOnClick. setMicMode animates the ring color and
 * allows mic mode only when the callback is a ChatScreen. The shared animating flag blocks touches
 * during the slide and color animations. iconMatrix is written by the slides, setMicScale and
 * resetIconMatrix, so whichever writes last sets the icon transform.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import com.gardafen.members.sdk.SdkCore;

import accessibility2.StringAccessibilityDelegate;

import app.chat.ChatFragment;
import app.format2.ViewAccessibility;
import app.format2.InputFormatterKt;
import app.db.DrawableIds;
import app.screens.ChatScreen;
import app.ui.AppUtils;
import app.ui.ColorUtils;
import app.ui.MessageFormatters;

/**
 * Round button that draws either the send icon or the microphone icon.
 */
@Instrumented
public class SendButton extends View {
    /**
     * Fill of the circle; a press replaces its color, and release restores it from currentColor.
     */
    private Paint ringPaint = new Paint();
    private Bitmap sendIcon;
    private Bitmap micIcon;
    private Matrix iconMatrix = new Matrix();
    private Paint iconPaint = new Paint();
    private RadialGradient glowGradient;
    private boolean animating;
    private final int idleColor = 0xFF969696;
    /**
     * Last color produced by the color animation; touch handling restores the ring to it after a
     * press.
     */
    private int currentColor = idleColor;
    private ChatFragment callback;
    /**
     * Starts true; isMicActive also requires micCapable, and setMicMode forces it false when the
     * callback is not a ChatScreen.
     */
    private boolean micMode = true;
    private boolean micCapable = false;
    private ValueAnimator micAnimator;
    private Paint shadePaint = new Paint();

    public SendButton(Context context, ChatFragment callback) {
        super(context);
        this.callback = callback;
        micCapable = (callback instanceof ChatScreen);
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(currentColor);

        shadePaint.setAntiAlias(true);
        shadePaint.setAlpha(0);
        // Both icons are decoded once here and reused on every onDraw.
        sendIcon = BitmapFactoryInstrumentation.decodeResource(getResources(), DrawableIds.ic_send);
        micIcon = BitmapFactoryInstrumentation.decodeResource(getResources(), DrawableIds.ic_mic);
        ViewAccessibility.setAccessibilityDelegate(this, new MicAccessibilityHelper(this));
    }

    private void drawShade(Canvas canvas) {
        // Zero alpha skips the glow entirely; VoiceInputView raises and lowers it through
        // setShadeAlpha.
        if(shadePaint.getAlpha() == 0) {
            return;
        }
        float radius = getHeight() / 2F;
        // The gradient is built lazily on the first visible draw from the size at that moment, and
        // later size changes keep it. Its stops run from fully transparent at 55% of the radius,
        // through color1 at 75%, to color2 at the edge.
        if(glowGradient == null) {
            int color = 0;
            int color1 = 0x505B2F91;
            int color2 = 0xFF5B2F91;
            glowGradient = new RadialGradient(getWidth() / 2F, radius, radius, new int[] {color , color1, color2}, new float[] {0.55f, 0.75f, 1f}, Shader.TileMode.MIRROR);
            shadePaint.setShader(glowGradient);
        }
        canvas.drawCircle(getWidth() / 2F, radius , radius, shadePaint);
    }
    private static class MicAccessibilityHelper extends StringAccessibilityDelegate<SendButton> {
        public MicAccessibilityHelper(SendButton view) {
            super(view, MessageFormatters.createFormatter(), () -> isSdkReady());
        }

        /**
         * True only while the voice assistant is active and debugMode is off.
         */
        private static Boolean isSdkReady() {
            return SdkCore.isVoiceAssistantActive() && !SdkCore.debugMode;
        }

        @Override
        protected String getPrimaryLabel() {
            // Falls back to an empty string when the content description is null or empty.
            CharSequence value = getAccessibleView().getContentDescription();
            if (!TextUtils.isEmpty(value)) {
                return value.toString();
            }
            return "";
        }

        @Override
        protected String getSecondaryLabel() {
            String res = null;

            // A secondary label exists only while the view is disabled; otherwise this returns
            // null.
            if(!getAccessibleView().isEnabled()) {
                res = InputFormatterKt.localize("Disabled. Type message to enable");
            }
            return res;
        }

        @Override
        protected String getContentTitle() {
            return InputFormatterKt.localize("button");
        }

        @Override
        protected String getHint() {
            return InputFormatterKt.localize("Double tap to send");
        }
    }
    private void updateSlideOut(ValueAnimator valueAnimator) {
        // The icon moves by the animated offset, and its alpha falls as the fraction rises:
        // fraction 0.4 gives round(0.6 × 255) = 153.
        iconMatrix.setTranslate(0, (float) valueAnimator.getAnimatedValue());
        iconPaint.setAlpha(Math.round((1F-valueAnimator.getAnimatedFraction()) * 255f));
        invalidate();
    }
    private void updateSlideIn(ValueAnimator valueAnimator) {
        iconMatrix.setTranslate(0, (float) valueAnimator.getAnimatedValue());
        // The mirror of updateSlideOut: alpha rises with the fraction, so fraction 0.4 gives
        // round(0.4 × 255) = 102.
        iconPaint.setAlpha(Math.round(valueAnimator.getAnimatedFraction() * 255f));
        invalidate();
    }
    private void updateColorAnimation(ValueAnimator animator) {
        float val = (float) animator.getAnimatedValue();
        // val runs 0→1 when entering mic mode and 1→0 when leaving, so the ring moves between the
        // two colors in opposite directions.
        currentColor = ColorUtils.blendColors(0xFF5B2F91, idleColor, val);
        ringPaint.setColor(currentColor);
        invalidate();
    }
    private void animateOut() {
        // Moves the icon up by 65% of the view height; at a height of 100 px it travels from 0 to
        // -65.
        ValueAnimator outAnimator = ValueAnimator.ofFloat(0, -getHeight() * 0.65f);
        outAnimator.setDuration(300);
        outAnimator.setInterpolator(new AccelerateInterpolator(1.1F));
        outAnimator.start();
        animating = true;
        outAnimator.addUpdateListener(this::updateSlideOut);
        outAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // animateIn and setMicMode both set their own animating state; animateIn's end
                // listener clears animating.
                animateIn();
                setMicMode(true);
            }
        });
    }
    private void animateIn() {
        // The new icon starts 65% of the height below its rest position and rises to 0 while
        // fading in.
        ValueAnimator outAnimator = ValueAnimator.ofFloat(getHeight() * 0.65f, 0);
        outAnimator.setDuration(300);
        outAnimator.setInterpolator(new DecelerateInterpolator(1.1F));
        outAnimator.start();

        outAnimator.addUpdateListener(this::updateSlideIn);
        outAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }
        });
    }

    public void resetIconMatrix() {
        iconMatrix.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius comes from the width, so the circle is centered at (radius, radius).
        float radius = getWidth() / 2F;

        canvas.drawCircle(radius, radius, radius, ringPaint);
        drawShade(canvas);
        // The bitmap sits at the top-left unless iconMatrix translates it.
        if(micMode) {
            canvas.drawBitmap(micIcon, iconMatrix, iconPaint);
        }else {
            canvas.drawBitmap(sendIcon, iconMatrix, iconPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No press feedback and no click happen while a slide or color animation runs.
        if(animating) {
            return false;
        }
        // An ACTION_UP falls into the else branch, so the pressed tint is already undone before
        // the release handling below.
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            ringPaint.setColor(0xFF9168C4);
            iconPaint.setAlpha(175);
        }else{
            ringPaint.setColor(currentColor);
            iconPaint.setAlpha(255);
        }
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // With input disabled, the callback is told and the method returns before any slide or
            // click.
            if(!AppUtils.isInputEnabled(getContext())) {
                callback.onInputDisabled();
                return true;
            }
            // Only send mode slides the icon; the slide ends by switching to mic mode.
            if(!micMode) {
                animateOut();
            }
            // Fires the click listener in both modes, after the slide has been started.
            callOnClick();
            ringPaint.setColor(currentColor);
            iconPaint.setAlpha(255);
        }
        invalidate();
        return  true;
    }
    public void setMicMode(boolean mic) {
        if(!micCapable) {
            mic = false;
        }
        // An unchanged mode starts no animation and leaves animating alone.
        if(micMode == mic) {
            return;
        }
        // Cancelling runs the old end listener, which clears animating and nulls micAnimator
        // before the new animator is assigned below.
        if(micAnimator != null && micAnimator.isRunning()) {
            micAnimator.cancel();
        }
        micMode = mic;
        if(micMode) {
            micAnimator = ValueAnimator.ofFloat(0, 1);
        }else {
            micAnimator = ValueAnimator.ofFloat(1, 0);
        }
        micAnimator.setDuration(300);
        micAnimator.start();
        animating = true;
        micAnimator.addUpdateListener(this::updateColorAnimation);
        micAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                micAnimator = null;
            }
        });
    }
    public void setMicScale(float decibel) {
        // The decibel value is clamped to -10..15, giving a scale of 0.8..1.3; for example, 10 dB
        // gives 1 + 10/50 = 1.2.
        if(decibel > 15) {
            decibel = 15;
        }else if(decibel < -10) {
            decibel = -10;
        }
        float scale = 1 + decibel / 50F;
        float w2 = getWidth() / 2F;
        // Moving to the origin, scaling, then moving back scales the icon about the point (w2, w2)
        // instead of about the top-left corner.
        iconMatrix.setTranslate(-w2, -w2);
        iconMatrix.postScale(scale, scale);
        iconMatrix.postTranslate(w2, w2);
        invalidate();
    }

    public void setShadeAlpha(int alpha) {
        shadePaint.setAlpha(alpha);
        invalidate();
    }
    public boolean isMicActive() {
        // Reports mic mode only when the callback supports it.
        return micCapable && micMode;
    }
}

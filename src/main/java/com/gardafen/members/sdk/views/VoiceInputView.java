/*
 * Draws three pairs of stroked arcs, one arc of each pair on the right and one on the left, that
 * pulse while voice input runs, and drives SendButton's glow in the same rhythm. startAnimations
 * fades the inner, middle and outer paints up from zero over 650 ms, starting at 0, 400 and 800
 * ms, and separately ramps the button shade over 1400 ms. When the outer pulse ends, fadeOut waits
 * 250 ms, then fades all three paints and the shade back to zero together. It then restarts the
 * cycle as long as the view still has a parent.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.gardafen.members.sdk.SdkCore;

public class VoiceInputView extends View {
    private Paint innerPaint = new Paint();
    private Paint middlePaint = new Paint();
    private Paint outerPaint = new Paint();
    private ValueAnimator loopAnimator;
    private SendButton micButton;
    private RectF arcBounds;
    /**
     * These radii are outsets beyond the central square; with defaultFontSize 10 they are 30, 60
     * and 90 px.
     */
    private int innerRadius;
    private int middleRadius;
    private int outerRadius;

    public VoiceInputView(Context context, SendButton micButton) {
        super(context);
        this.micButton = micButton;
        setPaint(innerPaint);
        setPaint(middlePaint);
        setPaint(outerPaint);
        innerRadius = Math.round(SdkCore.defaultFontSize * 3F);
        middleRadius = Math.round(SdkCore.defaultFontSize * 6F);
        outerRadius = Math.round(SdkCore.defaultFontSize * 9F);
        arcBounds = new RectF();
        startAnimations();
    }

    private void drawArcs(Canvas canvas, int vertOffset, int arcWidth, float heightMultiplier, Paint paint) {
        // arcBounds is shared by all three calls, so it is reset to the central square first;
        // without the reset each outset would add to the previous one.
        updateArcBounds();
        // With a 300 × 100 view the square spans x 100..200. The inner pass (width 30, multiplier
        // 0.825) gives x 70..230 and y -24.75..124.75, so the arcs can extend past the view.
        float left = arcBounds.left - arcWidth;
        float top = arcBounds.top - arcWidth * heightMultiplier;
        final float right = arcBounds.right + arcWidth;
        final float bottom = arcBounds.bottom + arcWidth * heightMultiplier;
        arcBounds.set(left, top, right, bottom);
        // An offset of 45 gives a 90° sweep. The arcs run 315°→45° on the right and 135°→225° on
        // the left, each centered on the horizontal axis.
        float sweep = 180 - vertOffset * 2;
        canvas.drawArc(arcBounds, 270 + vertOffset, sweep, false, paint);
        canvas.drawArc(arcBounds, 90 + vertOffset, sweep, false, paint);
    }
    private void updateAlphas(ValueAnimator valueAnimator) {
        int alpha= Math.round(((float) valueAnimator.getAnimatedValue()) * 255);
        innerPaint.setAlpha(alpha);
        middlePaint.setAlpha(alpha);
        outerPaint.setAlpha(alpha);
        invalidate();
        // The button's glow fades with the arcs, using the same alpha.
        micButton.setShadeAlpha(alpha);
    }
    private void fadeOut() {
        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1F, 0);
        fadeAnimator.setDuration(400);
        fadeAnimator.setStartDelay(250);
        fadeAnimator.addUpdateListener(this::updateAlphas);
        fadeAnimator.start();
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A detached view has no parent, so the loop stops once the view is removed.
                if(getParent() != null) {
                    startAnimations();
                }
            }
        });
    }
    private void updatePaintAlpha(Paint paint, ValueAnimator animator) {
        int alpha = Math.round(((float) animator.getAnimatedValue()) * 255);
        paint.setAlpha(alpha);
        invalidate();
    }
    private void updateArcBounds() {
        // Builds a square with sides equal to the height, centered horizontally; for example,
        // width 300 and height 100 give x 100..200.
        float left = (getWidth() - getHeight()) / 2F;
        float right = getHeight() + left;
        float bottom = getHeight();
        arcBounds.set(left, 0, right, bottom);
    }
    private void startAnimations() {
        startPulse(0, innerPaint, null);
        startPulse(400, middlePaint, null);
        // Only the outer pulse chains to fadeOut. It ends at 800 + 650 = 1450 ms, so fading starts
        // at 1700 ms, after the 1400 ms shade ramp has finished.
        startPulse(800, outerPaint, () -> fadeOut());
        loopAnimator = ValueAnimator.ofFloat(0, 1F);
        loopAnimator.setDuration(1400);
        loopAnimator.setInterpolator(new AccelerateInterpolator());
        loopAnimator.addUpdateListener(this::updateShade);
        loopAnimator.start();
    }
    private void startPulse(int delay, Paint paint, Runnable onFinish) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1F);
        animator.setDuration(650);
        animator.setStartDelay(delay);
        animator.addUpdateListener(animator1 -> updatePaintAlpha(paint, animator1));
        animator.start();
        if (onFinish != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onFinish.run();
                }
            });
        }
    }
    private void setPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setColor(0xFF5B2F91);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke width is 1.4 × defaultFontSize. Alpha starts at zero, so the arcs stay invisible
        // until their pulse begins.
        paint.setStrokeWidth(SdkCore.defaultFontSize * 1.4F);
        paint.setAlpha(0);
    }
    public void stopAnimation() {
        if(loopAnimator != null && loopAnimator.isRunning()) {
            // Only the shade ramp is cancelled; the pulse and fade animators are local and keep
            // running, so the loop continues while the view has a parent.
            loopAnimator.cancel();
            loopAnimator = null;
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Larger arcs use bigger angular offsets and smaller height multipliers, so outer arcs are
        // shorter and flatter.
        drawArcs(canvas, 45, innerRadius, 0.825F, innerPaint);
        drawArcs(canvas, 60, middleRadius, 0.75F, middlePaint);
        drawArcs(canvas, 70, outerRadius, 0.65F, outerPaint);
    }
    private void updateShade(ValueAnimator animator) {
        float value = (float) animator.getAnimatedValue();
        micButton.setShadeAlpha(Math.round(value * 255));
    }
}

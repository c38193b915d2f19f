package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view that draws a checkmark with animation. To start the animation you can call
 * {@link #startAnimation()}. It will reset the checkmark if the animation is already playing.
 */
public final class CheckmarkView extends View {
  /**
   * Draws a green checkmark stroke, 20 dp square, that is revealed by animating the dash phase.
   */
  private Paint paint = new Paint();
  private Path path = new Path();
  private ValueAnimator animator;
  private float[] dashIntervals;

  public CheckmarkView(Context context) {
    super(context);
    // Software layers must be used in order for PathEffects to work.
    setLayerType(View.LAYER_TYPE_SOFTWARE, null); //Software layers must be used in order for PathEffects to work.

    float density = getResources().getDisplayMetrics().density;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2.3F * density);
    paint.setAntiAlias(true);
    paint.setColor(0xFF008400);
    paint.setStrokeCap(Paint.Cap.ROUND);

    // 27 dp approximates the full path length. Dash and gap equal to it let the phase sweep from
    // fully hidden to fully drawn.
    float pathLength = density * 27F;
    dashIntervals = new float[]{pathLength, pathLength};

    int sideLength = Math.round(density * 20);
    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(sideLength, sideLength);
    setLayoutParams(layoutParams);

    //checkmark path
    path.moveTo(density * 1f, density * 10f);
    path.lineTo(density * 7.25f, density * 16.5f);
    path.lineTo(density * 19f, density * 3f);
  }

  //use a ValueAnimator and a DashPathEffect to progressively show part of the path
  public void startAnimation() {
    setVisibility(View.VISIBLE);

    // A running animation is cancelled so that a restart begins from a hidden path.
    if (animator != null && animator.isRunning()) {
      animator.cancel();
    }

    // Phase goes from pathLength to 0 over 250 ms, which reveals the stroke from its start.
    animator = ValueAnimator.ofFloat(dashIntervals[0], 0);
    animator.setDuration(250);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        paint.setPathEffect(new DashPathEffect(dashIntervals, (float) animation.getAnimatedValue()));

        invalidate();
      }
    });
    animator.start();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    canvas.drawPath(path, paint);
  }
}

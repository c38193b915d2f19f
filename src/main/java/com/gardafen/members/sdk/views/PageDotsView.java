/*
 * Draws a horizontal row of page-indicator circles whose color goes from a fixed gray toward the
 * dot color according to a per-page fill fraction. setPagesCount sets the count, resets the
 * fractions so only the first dot is full, and requests a new layout. setDotValues updates the
 * fractions, and onMeasure sizes the view to fit the row exactly.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.db.ColorIds;
import app.db.Dimens;
import app.ui.ColorUtils;

/**
 * Circles with a fill effect
 */

public final class PageDotsView extends View {

	private int dotSize;
	private int dotSpacing;
	private int dotColor;
    private int emptyColor = 0xFFBEBEBE;

	private Paint paint = new Paint();
	private float dotRadius;
	private int pageCount = 1;
	/**
	 * Per-page fill fractions passed to blendColors; this array must hold at least pageCount
	 * entries or onDraw reads past its end.
	 */
	float[] dotValues = {1.0F};

	public PageDotsView(Context context) {
		super(context);

		initDimensions(context);
	}

	private void initDimensions(Context context) {
		dotSize = context.getResources().getDimensionPixelSize(Dimens.dotSize);
		dotSpacing = context.getResources().getDimensionPixelSize(Dimens.dotSpacing);
		dotColor = context.getResources().getColor(ColorIds.pageDotColor);

		dotRadius = dotSize / 2.0F;
		paint.setAntiAlias(true);
	}

	public void setDotValues(float[] values) {
		dotValues = values;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < pageCount; i++) {
			int interval = dotSize + dotSpacing;

			int color = ColorUtils.blendColors(emptyColor, dotColor, dotValues[i]);
			paint.setColor(color);
			// Each dot center is one interval further right; with size 8 and spacing 4, dot 2 sits
			// at x = 12 × 2 + 4 = 28.
			float x = interval * i + dotSize / 2.0F;
			float y = dotSize / 2.0F;
			canvas.drawCircle(x, y, dotRadius, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Gaps appear only between dots, so three 8px dots with 4px spacing measure 3 × 8 + 2 × 4
		// = 32px wide and 8px high.
		int clippedWidth = (pageCount * dotSize) + (pageCount - 1) * dotSpacing;
		int clippedHeight = dotSize;

		setMeasuredDimension(clippedWidth, clippedHeight);
	}

	public void setDotColor(int color) {
		dotColor = color;

		invalidate();
	}

	public void setPagesCount(int count) {
		pageCount = count;
		dotValues = new float[count];

		if (count > 0) {
			dotValues[0] = 1.0F;
		}

		requestLayout();
		invalidate();
	}
}

/*
 * Edit text that draws its own rounded outline. onMeasure fits a rectangle inside the view, inset
 * by half the wider stroke and by half the vertical padding, onScrollChanged moves its bottom with
 * the scroll, and onDraw paints a fill and a stroke under the text. Focus changes switch the
 * stroke between normal and focused width and color. The constructor also sets hint, cursor and
 * text colors, padding, font and a four-line limit.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.TextStyle;

import app.db.ColorIds;
import app.db.Dimens;
import app.ui.DimensionUtils;
import app.ui.ColorUtils;
import app.ui.FontFactory;

public class OutlinedEditText extends EditText {
    private MainActivity activity;

    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();

    private float cornerRadius;

    private float normalStrokeWidth;
    private float focusedStrokeWidth;

    private int strokeColor;
    private int focusedStrokeColor;

    /**
     * Outline rectangle in content coordinates; it stays empty until the first measure.
     */
    private RectF boundsRect = new RectF();
    private int lastWidth;
    private int lastHeight;
    /**
     * Bottom from the latest size change; scrolling back never pulls the outline above it.
     */
    private float minBottom;

    public OutlinedEditText(MainActivity context, String placeholder) {
        super(context);
        this.activity = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.setImportantForAutofill( View.IMPORTANT_FOR_AUTOFILL_NO );
        }

        if (placeholder != null && !placeholder.isEmpty()) {
            this.setHint(placeholder);
        }

        ColorUtils.setCursorColor(this, "purple");

        setTextColor(Color.BLACK);
        applyHintColor();

        setMaxLines(4);

        normalStrokeWidth = DimensionUtils.dpToPx(1.0F);
        focusedStrokeWidth = DimensionUtils.dpToPx(2.0F);

        // Both colors start as the same grey, so focus changes only the width until a setter
        // changes one of them.
        strokeColor = 0xff979797;
        focusedStrokeColor = 0xff979797;

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        setStrokePaintColor(isFocused());
        setStrokePaintWidth(isFocused());

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);

        cornerRadius = DimensionUtils.dpToPx(4.0F);

        applyPadding();

        setBackgroundResource(android.R.color.transparent);

        applyFont();
    }

    private void applyHintColor() {
        setHintTextColor(androidx.core.content.ContextCompat.getColorStateList(getContext(), ColorIds.hintText));
    }



    private void applyPadding() {
        int size = getResources().getDimensionPixelSize(Dimens.fieldVerticalPadding);
        // Side padding scales with the default font size factor. Example: a factor of 1.0 gives 12
        // px on the left and 50 px on the right.
        int l = Math.round(12 * SdkCore.defaultFontSize);
        int r = Math.round(50 * SdkCore.defaultFontSize);

        setPadding(l, size, r, size);
    }

    private void setStrokePaintWidth(boolean isFocused) {
        if (isFocused) {
            strokePaint.setStrokeWidth(focusedStrokeWidth);
        } else {
            strokePaint.setStrokeWidth(normalStrokeWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill and outline are drawn before super.onDraw so the text stays on top.
        canvas.drawRoundRect(boundsRect, cornerRadius, cornerRadius, fillPaint);
        canvas.drawRoundRect(boundsRect, cornerRadius, cornerRadius, strokePaint);
        super.onDraw(canvas);
    }

    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        // Reapplies color and width for the new focus state and redraws, since onDraw reads the
        // shared paint.
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);

        setStrokePaintColor(hasFocus);
        setStrokePaintWidth(hasFocus);
        invalidate();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back only records that the keyboard is hidden; the key is still dispatched.
        if(event.getKeyCode()==KeyEvent.KEYCODE_BACK) {
            activity.keyboardShown = false;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (lastWidth != getMeasuredWidth() || lastHeight != getMeasuredHeight()) {
            lastWidth = getMeasuredWidth();
            lastHeight = getMeasuredHeight();

            // Insetting by half the wider stroke keeps the 2 dp focused stroke inside the view
            // without resizing the box on focus. Example: 2 dp at density 2 is 4 px, a half pen of
            // 2 px, so width 300 gives left 2 and right 298.
            float penWidth = Math.max(normalStrokeWidth, focusedStrokeWidth);
            float halfPenWidth = penWidth / 2.0F;

            // Top and bottom sit halfway into the vertical padding. Example: padding 20, height
            // 100, half pen 2 gives top 8 and bottom 100 - (10 + 2) = 88.
            boundsRect.top = ((float) getPaddingTop() / 2.0F) - halfPenWidth;
            boundsRect.left = halfPenWidth;
            boundsRect.right = lastWidth - halfPenWidth;
            boundsRect.bottom = lastHeight - (((float) getPaddingBottom() / 2.0F) + halfPenWidth);

            minBottom = boundsRect.bottom;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The canvas is shifted by the scroll, so growing the bottom by the scroll delta keeps the
        // bottom edge fixed on screen while the top scrolls away with the content.
        boundsRect.bottom += t - oldt;

        if (boundsRect.bottom < minBottom) {
            boundsRect.bottom = minBottom;
        }
    }

    public void setBackgroundFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    /**
     * Stores the color, then reapplies whichever color matches the current focus state and
     * redraws.
     */
    public void setStrokePaintColor(int color) {
        strokeColor = color;
        setStrokePaintColor(isFocused());
        invalidate();
    }

    public void setStrokePaintFocusedColor(int color) {
        focusedStrokeColor = color;
        setStrokePaintColor(isFocused());
        invalidate();
    }

    private void setStrokePaintColor(boolean isFocused) {
        if (isFocused) {
            strokePaint.setColor(focusedStrokeColor);

        } else {
            strokePaint.setColor(strokeColor);
        }
    }

    private void applyFont() {
        TextStyle.setFont(this, FontFactory.fieldTitleLabelFont());
    }



}

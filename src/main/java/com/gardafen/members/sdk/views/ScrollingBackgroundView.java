/*
 * Draws activity.topCardBitmap with a paint whose BitmapShader wraps a copy of the bitmap passed
 * to setBitmap, and moves that shader vertically through setScrollOffset. The height is fixed by a
 * dimension resource while the width follows the parent's measure. setBitmap must run before
 * setScrollOffset has any effect, and the bitmap is not drawn while either bitmap is null.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import app.db.Dimens;

import com.gardafen.members.sdk.MainActivity;

/**
 * Renders a bitmap that scrolls according to a scroll offset.
 */
public final class ScrollingBackgroundView extends View {
    private MainActivity activity;

    private Bitmap sourceBitmap;
    private Shader bitmapShader;

    private Paint paint = new Paint();
    private Matrix shaderMatrix = new Matrix();    // Matrix to apply to the shader

    public ScrollingBackgroundView(MainActivity activity) {
        super(activity);
        this.activity = activity;

        // Hardware layer for the view's drawing.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public void setScrollOffset(int offset) {
        // Both bitmaps are checked, which also guarantees bitmapShader exists, because setBitmap
        // sets it together with sourceBitmap.
        if (activity.topCardBitmap == null || sourceBitmap == null) {
            return;
        }
        // Shift the shader vertically by the scroll offset
        shaderMatrix.setTranslate(0, -offset);
        bitmapShader.setLocalMatrix(shaderMatrix);
        paint.setShader(bitmapShader);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (activity.topCardBitmap != null && sourceBitmap != null) {
            canvas.drawBitmap(activity.topCardBitmap, 0, 0, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the width from the parent's measure spec and replaces the height with the
        // scrollingBackgroundHeight dimension.
        setMeasuredDimension(
                getMeasuredWidth(),
                getResources().getDimensionPixelSize(Dimens.scrollingBackgroundHeight));
    }

    public void setBitmap(Bitmap bitmap) {

        // A null bitmap keeps any previous bitmap and shader.
        if (bitmap == null) {
            return;
        }
        sourceBitmap = bitmap;

        Bitmap translucentBitmap = Bitmap.createBitmap(bitmap);
        bitmapShader = new BitmapShader(translucentBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(bitmapShader);

        invalidate();
    }
}

package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A screen's background image. With a blur target set, every time the image is drawn it is also
 * drawn into the target's input, once the target says it is ready (targetReady).
 */
public class ScreenBackgroundImageView extends AppCompatImageView {

    /**
     * Set by the target's render thread once its input surface exists.
     */
    public volatile boolean targetReady;
    private BlurTextureView target;

    public ScreenBackgroundImageView(Context context) {
        super(context);
    }

    public ScreenBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTarget(BlurTextureView target) {
        this.target = target;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (target == null || !targetReady) {
            return;
        }

        // The copy is drawn only when the target hands out a canvas, and each canvas taken is
        // given back before this draw returns.
        Canvas targetCanvas = target.lockCanvas();
        if (targetCanvas != null) {
            // This calls super.draw rather than draw, so the copy does not re-enter this method
            // and copy again.
            super.draw(targetCanvas);
            target.unlockCanvas();
        }
    }
}

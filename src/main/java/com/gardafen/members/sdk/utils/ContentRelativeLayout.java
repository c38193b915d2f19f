/*
 * Mirrors this layout's own drawing into a ScaledTextureView, one frame per readiness signal from
 * that view. bind registers a listener that sets textureReady on the UI handler and invalidates.
 * The next draw paints normally, then paints the layout again into the texture's canvas over a
 * white fill, scaled to the texture. It then resizes the texture and clears the flag, so the next
 * mirrored frame waits for the next signal.
 */
package com.gardafen.members.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class ContentRelativeLayout extends RelativeLayout
    {
    public  boolean            textureReady;
    private Activity           activity;
    private ScaledTextureView textureView;

    public ContentRelativeLayout(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        // make sure draw() gets called for this layout
        setWillNotDraw(false);
        }

    public void bind(ScaledTextureView textureView, Activity activity)
        {
        this.textureView = textureView;
        this.activity = activity;
        textureView.setOnTextureViewReadyListener(new ScaledTextureView.OnTextureViewReadyListener()
        {
        @Override public void onTextureViewReady()
            {
            // getHandler() is null while the view is detached, and then this readiness signal is
            // dropped.
            if (getHandler() != null)
                getHandler()
                    .post(new Runnable()
                    {
                    @Override public void run()
                        {
                        textureReady = true;
                        // request a redraw so the content is rendered into the texture
                        invalidate();
                        }
                    });
            }
        });
        }

    @Override public void draw(Canvas canvas)
        {
        super.draw(canvas);

        if (activity == null)
            return;
        if (! textureReady)
            return;
        if (textureView == null || textureView.isFinished())
            return;

        Canvas c = this.textureView.beginDraw();
        if (c != null)
            {
            // Example: a texture canvas 540 high, an on-screen canvas 1080 high and scaleDown 1
            // give 0.5, so the texture is resized to half the on-screen width and 540 high;
            // scaleDown 2 would give 0.25.
            float scale = ((float) c.getHeight() / (float) canvas.getHeight() / this.textureView.getScaleDown());
            if (scale != 1.0f)
                c.scale(scale, scale);
            // fill the texture canvas with white before drawing the layout onto it
            c.drawColor(Color.WHITE);

            super.draw(c);
            this.textureView.resize(
                (int) Math.ceil(canvas.getWidth() * scale), (int) Math.ceil(canvas.getHeight() * scale));
            }
        // Cleared even when beginDraw returned null, so nothing is mirrored until the texture
        // signals ready again.
        textureReady = false;
        }
    }

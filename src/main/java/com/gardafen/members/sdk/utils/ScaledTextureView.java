package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * Texture view that another view draws a scaled-down copy of itself into: the drawer takes a
 * canvas with {@link #beginDraw()}, draws, and hands the frame over with {@link #resize(int, int)}.
 * The listener hears when the texture can take the next frame: once it exists and again after
 * each frame has reached it.
 */
public class ScaledTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface OnTextureViewReadyListener {
        void onTextureViewReady();
    }

    private final float scaleDown;
    private OnTextureViewReadyListener readyListener;
    private Canvas canvas;
    private boolean finished = true;

    /**
     * @param scaleDown how many times smaller than the drawing view the copy is drawn
     */
    public ScaledTextureView(Context context, float scaleDown) {
        super(context);
        this.scaleDown = scaleDown;
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    public ScaledTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated from XML, the copy is drawn at full size.
        this.scaleDown = 1f;
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    public void setOnTextureViewReadyListener(OnTextureViewReadyListener listener) {
        this.readyListener = listener;
    }

    public float getScaleDown() {
        return scaleDown;
    }

    /**
     * True while there is no texture to draw into.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * A canvas over the texture, or null when it can't be locked.
     */
    public Canvas beginDraw() {
        // While finished, no lock is tried and null is returned, the same as when lockCanvas
        // fails.
        canvas = finished ? null : lockCanvas();
        return canvas;
    }

    /**
     * Posts the frame drawn since beginDraw, and sizes the texture buffer to the drawn area for
     * the next one.
     */
    public void resize(int width, int height) {
        // Only a canvas from beginDraw is posted, and only once. Clearing it means a second resize
        // without a new beginDraw posts nothing.
        if (canvas != null) {
            unlockCanvasAndPost(canvas);
            canvas = null;
        }
        SurfaceTexture texture = getSurfaceTexture();
        // With no texture yet, or a zero or negative size, the buffer keeps its current size.
        if (texture != null && width > 0 && height > 0) {
            texture.setDefaultBufferSize(width, height);
        }
    }

    private void notifyReady() {
        if (readyListener != null) {
            readyListener.onTextureViewReady();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        finished = false;
        notifyReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        finished = true;
        // Returning true lets the view release the SurfaceTexture. Finished keeps later beginDraw
        // calls from locking it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Each frame that reaches the texture tells the drawer it can draw the next one.
        notifyReady();
    }
}
